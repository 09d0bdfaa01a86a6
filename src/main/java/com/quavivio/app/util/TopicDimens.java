/*
 * Computes both sizes once, when the class loads, from the display metrics. If the app object is
 * not set by then, they fall back to 8 px and 30 px, the values at density 2.
 */
package com.quavivio.app.util;

import com.quavivio.app.all.AllOnlineApp;

/** The sizes a topic's body is drawn with: the gap between its pictures and its text size (px). */
public class TopicDimens {
    public static int imageSpacing = dp(4);
    public static float contentTextSize = AllOnlineApp.mApp == null ? 30
            : 15 * AllOnlineApp.mApp.getResources().getDisplayMetrics().scaledDensity;

    private static int dp(int dp) {
        return AllOnlineApp.mApp == null ? dp * 2
                : (int) (dp * AllOnlineApp.mApp.getResources().getDisplayMetrics().density + 0.5f);
    }
}
