/*
 * Has only setters; nothing in the class reads the name or position back.
 */
package com.quavivio.app.all.bean;

import java.io.Serializable;

/** A place a user attached to an extend attribute: its name and position. */
public class MyLocationInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private double lat;
    private double lng;
    private String name;

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public void setName(String name) {
        this.name = name;
    }
}
