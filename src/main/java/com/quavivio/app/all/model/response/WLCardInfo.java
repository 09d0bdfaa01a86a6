/*
 * Read-only record of one SIM card; every value comes from the server's answer and is exposed only
 * through getters, with c_out_time kept as the server's string rather than parsed.
 */
package com.quavivio.app.all.model.response;

/**
 * A device's SIM card: number, expiry date, renewal price (fen), its package (combo_id 0: none,
 * 1: bundled with the device, so not renewed on its own) and state (1 in service, 3 expiring, 4
 * expired).
 */
public class WLCardInfo {
    private String msisdn;
    private String c_out_time;
    private long price;
    private int combo_id;
    private int card_status;

    public String getMsisdn() {
        return msisdn;
    }

    public String getC_out_time() {
        return c_out_time;
    }

    public long getPrice() {
        return price;
    }

    public int getCombo_id() {
        return combo_id;
    }

    public int getCard_status() {
        return card_status;
    }
}
