/*
 * Reply wrapper for one page of renewable cards: data is a Records holder whose WLCardRecharge
 * list is read through getRecords, so a caller reaches the cards by getData().getRecords().
 */
package com.quavivio.app.all.model.response;

import com.quavivio.app.newbusiness.model.response.RespBase;

import java.util.ArrayList;

/**
 * A page of the SIM cards to renew.
 */
public class RespWLCardRecharge extends RespBase {
    private Records data;

    public Records getData() {
        return data;
    }

    public static class Records {
        private ArrayList<WLCardRecharge> records;

        public ArrayList<WLCardRecharge> getRecords() {
            return records;
        }
    }
}
