/*
 * The order id and WeChat payment parameters sit under data; PayTask.start hands getWx_pay() on
 * and fails with a message when it is null.
 */
package com.quavivio.app.newbusiness.model.response;

import com.quavivio.app.pay.QuavivioPayRsp;

/**
 * The answer to a renewal order: the order made and the WeChat payment request that pays it.
 */
public class RespPlatOrder extends RespBase {
    private PlatOrder data;

    public PlatOrder getData() {
        return data;
    }

    public static class PlatOrder {
        private long order_id;
        private QuavivioPayRsp wx_pay;

        public long getOrder_id() {
            return order_id;
        }

        public QuavivioPayRsp getWx_pay() {
            return wx_pay;
        }
    }
}
