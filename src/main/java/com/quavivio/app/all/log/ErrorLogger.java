/*
 * Keeps one shared logger that writes each reported error to logcat at error level, under its own
 * tag, as the place, the code in brackets, then the message.
 */
package com.quavivio.app.all.log;

import android.util.Log;

/**
 * Records errors the app meets but goes on from: each one goes to the system log under its tag,
 * with its error code.
 */
public class ErrorLogger {
    private static final String TAG = "ErrorLogger";
    private static ErrorLogger instance;

    public static synchronized ErrorLogger getInstance() {
        if (instance == null) {
            instance = new ErrorLogger();
        }
        return instance;
    }

    /** An error of the place tag: what happened and its code. */
    public void log(String tag, String message, int code) {
        // For example, log("Map", "no fix", 3) writes "Map [3] no fix".
        Log.e(TAG, tag + " [" + code + "] " + message);
    }

    /** An error found at a place in the code (file, method, line), with its details. */
    public void logError(String where, String details, int code) {
        log(where, details, code);
    }
}
