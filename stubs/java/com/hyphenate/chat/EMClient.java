/*
 * Stands in for the Hyphenate IM SDK (com.hyphenate, not served): the client, with the one call
 * the account screens make, the logout (no account logs in through it here). It answers on its
 * own thread, as the SDK's callbacks do.
 */
package com.hyphenate.chat;

import com.hyphenate.EMCallBack;

public class EMClient {
    private static EMClient instance;

    public static synchronized EMClient getInstance() {
        if (instance == null) {
            instance = new EMClient();
        }
        return instance;
    }

    /** Logs the account out; the callback (may be null) hears of it on the client's thread. */
    public void logout(boolean unbindToken, final EMCallBack callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        }, "hyphenate-network").start();
    }
}
