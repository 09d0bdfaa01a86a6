/*
 * One alarm, with its device and position, as public fields with no logic.
 */
package com.quavivio.app.all.bean;

import java.io.Serializable;

/**
 * One alarm of a device as the alarm map screen shows it. Times are in seconds; gps_status holds
 * the positioning flags as a number (bit 0: located by GPS).
 */
public class Alarm implements Serializable {
    private static final long serialVersionUID = 1L;

    public String id;
    public String imei;
    public String alarm_type;
    public String dev_name;
    public String dev_type;
    public long alarm_time;
    public long gps_time;
    public int speed;
    public String dir;
    /**
     * Test bit 0 with a mask: 5 & 1 is 1, so a status of 5 means the position came from GPS.
     */
    public int gps_status;
    public double lat;
    public double lng;
}
