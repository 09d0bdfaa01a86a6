/*
 * Probes a base URL on a background thread and resets AllOnlineApp.sTime to 0 when the server
 * cannot be reached.
 */
package com.quavivio.app.util;

import android.content.Context;

import com.quavivio.app.all.AllOnlineApp;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks in the background whether the server of the last domain lookup still answers; if not,
 * the domain is forgotten so the next start looks it up again.
 */
public class ServerChecker {

    public static void check(Context context, final String baseUrl) {
        if (baseUrl == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection c = (HttpURLConnection) new URL(baseUrl).openConnection();
                    c.setConnectTimeout(3000);
                    c.setReadTimeout(3000);
                    // Any HTTP status, even an error code, counts as an answer; only a failure to
                    // connect or read within the 3-second timeouts, or a bad URL, reaches the
                    // catch.
                    c.getResponseCode();
                    c.disconnect();
                } catch (Exception e) {
                    AllOnlineApp.sTime = 0;
                }
            }
        }, "server-check").start();
    }
}
