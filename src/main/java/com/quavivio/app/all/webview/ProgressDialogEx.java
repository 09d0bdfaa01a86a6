/*
 * Wraps LoadingDialog so that a web screen gets its cancel and timeout events as one listener.
 * show creates the dialog, starts it through LoadingDialog.start and forwards its events.
 */
package com.quavivio.app.all.webview;

import android.content.Context;
import android.content.DialogInterface;

import com.quavivio.app.framework.widget.LoadingDialog;

/**
 * The waiting dialog of a web page: it closes itself after a time (onAutoCancel) unless the page
 * has loaded first, and the user may cancel it (onCancel).
 */
public class ProgressDialogEx extends LoadingDialog {

    public interface OnCancelListener2 {
        void onCancel(DialogInterface dialog);

        void onAutoCancel(DialogInterface dialog);
    }

    public ProgressDialogEx(Context context) {
        super(context);
    }

    /** Shows the dialog; it closes itself after timeoutMs (none when 0 or less). */
    public static ProgressDialogEx show(Context context, String title, String message, boolean cancelable,
                                        int timeoutMs, final OnCancelListener2 listener) {
        // The listener is called only when an event fires, so it must be non-null by the time the
        // dialog is cancelled or times out.
        ProgressDialogEx d = new ProgressDialogEx(context);
        d.start(title, message, cancelable, timeoutMs, new LoadingDialogListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // A cancel by the user is passed through unchanged.
                listener.onCancel(dialog);
            }

            @Override
            public void onTimeout(DialogInterface dialog) {
                // LoadingDialog's timeout reaches the screen as onAutoCancel, which keeps it apart
                // from a cancel by the user.
                listener.onAutoCancel(dialog);
            }
        });
        return d;
    }
}
