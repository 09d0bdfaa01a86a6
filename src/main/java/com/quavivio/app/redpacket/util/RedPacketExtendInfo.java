/*
 * Holds a packet's pickup place as the server gives it, read-only. Latitude and longitude stay as
 * text, so callers must parse them.
 */
package com.quavivio.app.redpacket.util;

import java.io.Serializable;

/** Where a red packet may be taken: its point (degrees, as text) and the name of the place. */
public class RedPacketExtendInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String lat;
    private String lng;
    private String loc_name;

    public String getLat() {
        return lat;
    }

    public String getLng() {
        return lng;
    }

    public String getLoc_name() {
        return loc_name;
    }
}
