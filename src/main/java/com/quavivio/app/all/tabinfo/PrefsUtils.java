/*
 * Thin static pass-through to PrefsUtil: each call reads or writes the same key in the same store,
 * with the default passed on unchanged. A flag written with putBoolean is therefore what
 * PrefsUtil.getBoolean returns for that key.
 */
package com.quavivio.app.all.tabinfo;

import com.quavivio.app.framework.util.PrefsUtil;

/**
 * The messages screens' settings (mute flags, customer-service account), kept in the app's one
 * preferences file so that {@link PrefsUtil} reads the same values.
 */
public class PrefsUtils {
    public static boolean getBoolean(String key, boolean defValue) {
        return PrefsUtil.getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        PrefsUtil.put(key, value);
    }

    public static String getString(String key, String defValue) {
        return PrefsUtil.getString(key, defValue);
    }
}
