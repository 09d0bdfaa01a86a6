/*
 * Shows an indeterminate, optionally cancellable progress dialog and closes it on its own after a
 * timeout. show() builds and shows the dialog, then posts a delayed task on a main-looper handler
 * that dismisses it and calls onTimeout if it is still up. dismiss() clears that handler first, so
 * a dialog closed early, by code or by a user cancel, never reports a timeout.
 */
package com.quavivio.app.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

/**
 * A "please wait" dialog that gives up after a timeout.
 */
public class LoadingDialog extends ProgressDialog {

    public interface CancelListener {
        /** The wait ran out; the dialog has closed. */
        void onTimeout(DialogInterface dialog);

        /** The user cancelled the wait. */
        void onCancel(DialogInterface dialog);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Private, so every instance comes from show() and has its timeout posted.
     */
    private LoadingDialog(Context context) {
        super(context);
    }

    /** Shows a dialog that closes itself after timeoutSeconds; cancelable lets the user cancel it. */
    public static LoadingDialog show(Context context, String title, String message, boolean cancelable,
                                     int timeoutSeconds, final CancelListener listener) {
        final LoadingDialog dialog = new LoadingDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                if (listener != null) {
                    listener.onCancel(d);
                }
            }
        });
        dialog.show();
        // Posted after show() so the check below sees a showing dialog; the long multiply keeps
        // large timeouts from overflowing, e.g. 30 s gives 30000 ms.
        dialog.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onTimeout(dialog);
                    }
                }
            }
        }, timeoutSeconds * 1000L);
        return dialog;
    }

    public boolean isDialogShowing() {
        return isShowing();
    }

    @Override
    public void dismiss() {
        handler.removeCallbacksAndMessages(null);
        super.dismiss();
    }
}
