/*
 * Sets the result code an activity returns to its caller, without a data intent.
 */
package com.quavivio.app.framework.util;

import android.app.Activity;

/** Hands a screen's result code to the screen that started it. */
public class ActivityUtil {

    public static void sendResult(Activity activity, int resultCode) {
        activity.setResult(resultCode);
    }
}
