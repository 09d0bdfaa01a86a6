package com.quavivio.app.util;

import com.quavivio.app.all.AllOnlineApp;

/**
 * Text helpers of the newer screens.
 */
public class StringUtils {

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    /** A colour of the app's resources. */
    public static int getColor(int colorResId) {
        return AllOnlineApp.mApp.getResources().getColor(colorResId);
    }
}
