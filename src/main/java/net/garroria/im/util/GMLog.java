/*
 * The flag is read on each d or i call, so switching debugMode takes effect from the next line
 * logged; w and e ignore it.
 */
package net.garroria.im.util;

import android.util.Log;

/**
 * Log of the IM SDK: debug and info lines are written only in debug mode
 * (GMClient.setDebugMode), warnings and errors always.
 */
public class GMLog {
    public static boolean debugMode = false;

    public static void d(String tag, String msg) {
        if (debugMode) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (debugMode) {
            Log.i(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
