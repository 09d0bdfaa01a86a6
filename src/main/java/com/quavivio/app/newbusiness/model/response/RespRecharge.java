/*
 * The order id and WeChat parameters sit under data; PayTask.pay(RespRecharge) reads
 * getWechat_rsp(), a different field name from RespPlatOrder's wx_pay.
 */
package com.quavivio.app.newbusiness.model.response;

import com.quavivio.app.pay.QuavivioPayRsp;

/**
 * The answer to a wallet recharge: the order made and the WeChat payment request that pays it.
 */
public class RespRecharge extends RespBase {
    private Recharge data;

    public Recharge getData() {
        return data;
    }

    public static class Recharge {
        private long order_id;
        private QuavivioPayRsp wechat_rsp;

        public long getOrder_id() {
            return order_id;
        }

        public QuavivioPayRsp getWechat_rsp() {
            return wechat_rsp;
        }
    }
}
