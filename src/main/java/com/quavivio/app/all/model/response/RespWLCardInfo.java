/*
 * Reply wrapper whose data wraps the device's cards as a public card_info list of WLCardInfo, read
 * directly rather than through a getter.
 */
package com.quavivio.app.all.model.response;

import com.quavivio.app.newbusiness.model.response.RespBase;

import java.util.ArrayList;

/**
 * The SIM card of a device.
 */
public class RespWLCardInfo extends RespBase {
    private CardInfo data;

    public CardInfo getData() {
        return data;
    }

    public static class CardInfo {
        public ArrayList<WLCardInfo> card_info;
    }
}
