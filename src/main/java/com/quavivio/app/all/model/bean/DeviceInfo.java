package com.quavivio.app.all.model.bean;

import java.io.Serializable;

/**
 * A device as a screen is handed it: its name, the phone number of its SIM card, its IMEI and its
 * voice room (the IM room its recordings go to, and 1 while it records).
 */
public class DeviceInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String name;
    private String phone;
    private String imei;
    private long voice_gid;
    private int voice_status;
    private String dev_type;

    public DeviceInfo(String name, String phone) {
        this.name = name;
        this.phone = phone;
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
        return dev_type != null && dev_type.toUpperCase().startsWith("4G01");
    }
}
