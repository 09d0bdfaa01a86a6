/*
 * Compares the running API level with 14, true on 14 and every later level.
 */
package net.garroria.im.util;

import android.os.Build;

/**
 * Small checks of the platform the SDK runs on.
 */
public class Utils {

    /** Android 4.0 (API 14) or later, where Application lifecycle callbacks exist. */
    public static boolean isSdk14() {
        return Build.VERSION.SDK_INT >= 14;
    }
}
