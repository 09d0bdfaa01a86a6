/*
 * Converts dp to pixels with the given context's density. getDensity instead reads the system-wide
 * display through DisplayUtils.
 */
package com.quavivio.app.util;

import android.content.Context;

/** Converts between dp and pixels. */
public class DensityUtil {

    /** Pixels of dp at the context's density, rounded. */
    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before the cast rounds: 10 dp at density 2.75 is 27.5, which gives 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** Pixels per dp. */
    public static float getDensity() {
        return DisplayUtils.getDensity();
    }
}
