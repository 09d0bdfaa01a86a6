package com.quavivio.app.all.model.bean;

import java.io.Serializable;

/**
 * A device as a screen is handed it: its name and the phone number of its SIM card.
 */
public class DeviceInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String name;
    private String phone;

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
}
