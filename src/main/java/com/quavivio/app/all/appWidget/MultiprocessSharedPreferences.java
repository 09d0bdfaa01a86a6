/*
 * Opens the named preferences with the caller's mode plus MODE_MULTI_PROCESS, so another process's
 * writes are picked up when they are opened again.
 */
package com.quavivio.app.all.appWidget;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings shared by the app and the widget's services, re-read on each open.
 */
public class MultiprocessSharedPreferences {

    public static SharedPreferences getSharedPreferences(Context context, String name, int mode) {
        return context.getSharedPreferences(name, mode | Context.MODE_MULTI_PROCESS);
    }
}
