/*
 * Caches the density of one context in a static field. init must run before getDensity, while
 * getScaledDensity always reads the system resources.
 */
package com.quavivio.app.util;

import android.content.Context;

/**
 * The screen's density, read once by init.
 */
public class DisplayUtil {
    private static float density;

    public static void init(Context context) {
        // A later call overwrites the value, so the last context passed in wins.
        density = context.getResources().getDisplayMetrics().density;
    }

    /** Pixels per dp; 0 before init. */
    public static float getDensity() {
        return density;
    }

    /** Pixels per sp: the density times the user's font scale. */
    public static float getScaledDensity() {
        return android.content.res.Resources.getSystem().getDisplayMetrics().scaledDensity;
    }
}
