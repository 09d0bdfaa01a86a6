/*
 * When the answer has no data, getData() is null; inside it, an absent paid reads as false and an
 * absent order_id as 0.
 */
package com.quavivio.app.newbusiness.model.response;

/**
 * The answer to paying an order from the wallet: whether the order is now paid.
 */
public class RespWalletPay extends RespBase {
    private WalletPay data;

    public WalletPay getData() {
        return data;
    }

    public static class WalletPay {
        private long order_id;
        private boolean paid;

        public long getOrder_id() {
            return order_id;
        }

        public boolean isPaid() {
            return paid;
        }
    }
}
