/*
 * Carries a device's name and SIM card phone number through DeviceInfo's two-argument constructor,
 * adding no fields of its own.
 */
package com.quavivio.app.all.model.bean;

/**
 * A device's details as its detail screen hands them on (what the renewal screens read of them is
 * its DeviceInfo: name and SIM card phone number).
 */
public class DeviceDetailInfo extends DeviceInfo {
    private static final long serialVersionUID = 1L;

    public DeviceDetailInfo(String name, String phone) {
        super(name, phone);
    }
}
