/*
 * Reply wrapper typing RespBase's answer with a single RenewWlCard payload, read through getData.
 */
package com.quavivio.app.all.model.response;

import com.quavivio.app.newbusiness.model.response.RespBase;

/**
 * The answer to a SIM card renewal: the order.
 */
public class RespRenewWlCard extends RespBase {
    private RenewWlCard data;

    public RenewWlCard getData() {
        return data;
    }
}
