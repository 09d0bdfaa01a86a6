/*
 * Plain serializable record whose public fields are assigned directly, with no checks on
 * coordinate ranges, speed, course or time values.
 */
package com.quavivio.app.all.bean;

import java.io.Serializable;

/**
 * One point of a device's history: where it was, how fast (km/h; -1 marks a stay) and which way
 * it went, and when (gps_time, seconds).
 */
public class TrackPoint implements Serializable {
    private static final long serialVersionUID = 1L;

    public double lat;
    public double lng;
    public int speed;
    public int course;
    public long gps_time;
}
