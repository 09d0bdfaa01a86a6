/*
 * Getter-only holder of one renewable device; DeviceAdapter compares out_time with the current
 * time to pick its wording and adds price into renewal orders.
 */
package com.quavivio.app.newbusiness.model.response;

/**
 * A device whose platform service can be renewed: when the service ends (ms) and the fee of one
 * year (fen).
 */
public class PlatDevice {
    private String imei;
    private String name;
    private String number;
    private long out_time;
    private long price;

    public String getImei() {
        return imei;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public long getOut_time() {
        return out_time;
    }

    public long getPrice() {
        return price;
    }
}
