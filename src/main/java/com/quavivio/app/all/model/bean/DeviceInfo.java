/*
 * Holds one device's identity and, when built with the seven-argument constructor, its map
 * position, course and state; the two-argument constructor leaves IMEI null and the numbers zero.
 * Instances compare by value, so a device that has moved or changed state no longer equals its
 * earlier copy, which lets a map tell a changed device from an unchanged one.
 */
package com.quavivio.app.all.model.bean;

import java.io.Serializable;

/**
 * A device as a screen is handed it: its name, the phone number of its SIM card, its IMEI and its
 * voice room (the IM room its recordings go to, and 1 while it records); on a map, also its position,
 * course and state (DeviceState's STATE_* values).
 */
public class DeviceInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String name;
    private String phone;
    private String imei;
    private long voice_gid;
    private int voice_status;
    private double lat;
    private double lng;
    private int course;
    private int state;
    private String dev_type;

    public DeviceInfo(String name, String phone) {
        this.name = name;
        this.phone = phone;
    }

    public DeviceInfo(String name, String phone, String imei, double lat, double lng, int course, int state) {
        this(name, phone);
        this.imei = imei;
        this.lat = lat;
        this.lng = lng;
        this.course = course;
        this.state = state;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getImei() {
        return imei;
    }

    public long getVoice_gid() {
        return voice_gid;
    }

    public int getVoice_status() {
        return voice_status;
    }

    public String getDev_type() {
        return dev_type;
    }

    /** Devices of the 4G01 series count their intervals in seconds. */
    public boolean is4G01Serial() {
        // A null type is not 4G01; the prefix test ignores case, so "4g01x" counts too.
        return dev_type != null && dev_type.toUpperCase().startsWith("4G01");
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public int getCourse() {
        return course;
    }

    public int getState() {
        return state;
    }

    /** The same device (IMEI, name, phone) with the same position, course and state. */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DeviceInfo)) {
            return false;
        }
        DeviceInfo d = (DeviceInfo) o;
        // Positions are compared with ==, so only an exact match counts; Objects.equals lets any
        // of the strings be null.
        return java.util.Objects.equals(imei, d.imei) && java.util.Objects.equals(name, d.name)
                && java.util.Objects.equals(phone, d.phone) && lat == d.lat && lng == d.lng && course == d.course
                && state == d.state;
    }

    @Override
    public int hashCode() {
        // Hashes a subset of what equals compares, leaving out name and phone, so equal objects
        // still always hash alike.
        return java.util.Objects.hash(imei, lat, lng, course, state);
    }
}
