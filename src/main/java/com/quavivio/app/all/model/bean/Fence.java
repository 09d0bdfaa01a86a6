/*
 * Holds one circle fence as fixed values: centre coordinates and a whole-metre radius, set once in
 * the constructor and only read afterwards.
 */
package com.quavivio.app.all.model.bean;

import java.io.Serializable;

/** A device's circle fence as a map draws it: its centre and radius in metres. */
public class Fence implements Serializable {
    private static final long serialVersionUID = 1L;
    private final double lat;
    private final double lng;
    private final int radius;

    public Fence(double lat, double lng, int radius) {
        this.lat = lat;
        this.lng = lng;
        this.radius = radius;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public int getRadius() {
        return radius;
    }
}
