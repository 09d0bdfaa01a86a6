/*
 * Keeps the single shown ProgressDialog in a static field: show closes any previous one first, and
 * dismiss always forgets it, shown or not.
 */
package com.quavivio.app.framework.util;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * One progress dialog at a time.
 */
public class ProgressDialogUtil {
    private static ProgressDialog dialog;

    public static void show(Context context, String message) {
        dismiss();
        // Indeterminate, and cancelable with the back key.
        dialog = ProgressDialog.show(context, null, message, true, true);
    }

    public static void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }
}
