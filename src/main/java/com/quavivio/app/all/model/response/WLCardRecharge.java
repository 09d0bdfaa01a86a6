/*
 * Read-only record of one renewable SIM card, with one derived check: expiry compares out_time
 * with the phone's own clock.
 */
package com.quavivio.app.all.model.response;

/**
 * A SIM card to renew: its number, the device it is in, when it expires (ms) and the renewal price
 * (fen).
 */
public class WLCardRecharge {
    private String msisdn;
    private String imei;
    private String dev_name;
    private long out_time;
    private long price;

    public String getMsisdn() {
        return msisdn;
    }

    public String getDev_name() {
        return dev_name;
    }

    public long getOut_time() {
        return out_time;
    }

    public long getPrice() {
        return price;
    }

    /** The card has expired. */
    public boolean isExpired() {
        // Strictly less than now in milliseconds, so a card whose time equals the current instant
        // still counts as not expired.
        return out_time < System.currentTimeMillis();
    }
}
