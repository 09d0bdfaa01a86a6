/*
 * Hides the soft keyboard by passing the window token of the given view, or of the focused view,
 * to the input method manager.
 */
package com.quavivio.app.framework.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/** The soft keyboard. */
public class KeyboardUtil {

    /** Hides the soft keyboard that the view (or the activity's focused view) has opened. */
    public static void hideSoftInput(Activity activity, View view) {
        // With no view given and nothing focused there is no window token to use, so the call does
        // nothing.
        View target = view != null ? view : activity.getCurrentFocus();
        if (target == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Flags 0 hides the keyboard whether it was shown implicitly or explicitly.
            imm.hideSoftInputFromWindow(target.getWindowToken(), 0);
        }
    }
}
