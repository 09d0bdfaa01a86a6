/*
 * Collects the devices of one renewal and keeps a running total of their fees;
 * ApiClient.renewOrder sends the object as a whole.
 */
package com.quavivio.app.newbusiness.model.request;

import java.util.ArrayList;
import java.util.List;

/**
 * A renewal order as the user picked it: the devices (by imei) and what they cost together (fen).
 */
public class ReqRenewOrder {
    private final List<String> imeis = new ArrayList<>();
    private long amount;

    /** Adds a device and its fee. */
    public void add(String imei, long price) {
        imeis.add(imei);
        // The same imei added twice is listed twice and counted twice; nothing removes duplicates.
        amount += price;
    }

    /** An order names at least one device. */
    public boolean isValid() {
        return !imeis.isEmpty();
    }

    public long getAmount() {
        return amount;
    }
}
