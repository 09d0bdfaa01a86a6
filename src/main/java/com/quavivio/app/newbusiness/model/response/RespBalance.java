/*
 * The fen amount sits under data; when the answer has no data, getData() returns null.
 */
package com.quavivio.app.newbusiness.model.response;

/**
 * The answer to a wallet balance request.
 */
public class RespBalance extends RespBase {
    private Balance data;

    public Balance getData() {
        return data;
    }

    public static class Balance {
        /** Fen. */
        private long balance;

        public long getBalance() {
            return balance;
        }
    }
}
