/*
 * Read-only result of making a SIM card renewal order, pairing the order id with the payment
 * request that settles it.
 */
package com.quavivio.app.all.model.response;

import com.quavivio.app.pay.QuavivioPayRsp;

/**
 * A SIM card renewal order: its id and the WeChat payment request that pays it.
 */
public class RenewWlCard {
    private long order_id;
    private QuavivioPayRsp wx_pay;

    public long getOrder_id() {
        return order_id;
    }

    public QuavivioPayRsp getWx_pay() {
        return wx_pay;
    }
}
