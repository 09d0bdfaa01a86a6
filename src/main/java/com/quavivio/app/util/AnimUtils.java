/*
 * Builds 200 ms vertical slides measured in the view's own height. The slides are not kept after
 * they end, so a view slid out springs back unless the caller hides it.
 */
package com.quavivio.app.util;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * The animations of a bar that slides in from and out to the bottom of the screen.
 */
public class AnimUtils {
    private static final long DURATION = 200;

    /** From below its place into it. */
    public static Animation slideIn() {
        return slide(1, 0);
    }

    /** From its place down out of sight. */
    public static Animation slideOut() {
        return slide(0, 1);
    }

    private static Animation slide(float fromY, float toY) {
        // RELATIVE_TO_SELF with 1 means one full height of the view, so 1 starts or ends exactly
        // below its place and 0 is its place.
        Animation a = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
        a.setDuration(DURATION);
        return a;
    }
}
