/*
 * Its fields have getters only, and nothing in the class ever sets them, so a ServiceItem made
 * with new keeps 0 and null until filled from outside, as when read from the server's reply.
 */
package com.quavivio.app.all.tabservice;

/**
 * A service the server lists for the service tab: type 1 one of the app's own screens (serviceId 1
 * the community, 2 the nearby gas stations), type 2 a third party's web page at url; icon names
 * the drawable it shows.
 */
public class ServiceItem {
    private int serviceId;
    private int type;
    private String name;
    private String url;
    private String icon;

    public int getServiceId() {
        return serviceId;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getIcon() {
        return icon;
    }
}
