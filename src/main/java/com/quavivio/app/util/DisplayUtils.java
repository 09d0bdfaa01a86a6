/*
 * Reads the density from the system resources, so no context or earlier setup is needed.
 */
package com.quavivio.app.util;

import android.content.res.Resources;

/** The screen's measures. */
public class DisplayUtils {
    /** Pixels per dp. */
    public static float getDensity() {
        return Resources.getSystem().getDisplayMetrics().density;
    }
}
