/*
 * Shows a Dialog with a message and closes it on request or after a delay. showWithMessage sets
 * the text, shows the dialog and, when autoDismiss is on and timeoutMs is positive, posts the
 * timeout Runnable on a main-looper Handler. dismiss removes that pending Runnable before closing.
 * timeoutMs starts at 0, so no timer is set until setTimeout gives it a positive value.
 */
package com.quavivio.app.all.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.quavivio.app.all.R;

/** A dialog with a spinner and a message, which closes itself after its timeout. */
public class LoadingDialog {
    private final Dialog dialog;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int timeoutMs;
    private boolean autoDismiss = true;
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    public LoadingDialog(Context context) {
        dialog = new Dialog(context, R.style.Dialog);
        dialog.setContentView(R.layout.dialog_loading);
        // A touch outside does not close it; whether the back key does is left to
        // setBackCancelable.
        dialog.setCanceledOnTouchOutside(false);
    }

    /** Whether the back key closes the dialog. */
    public void setBackCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
    }

    /** Whether the dialog closes itself after its timeout (it does unless told otherwise). */
    public void setAutoDismiss(boolean autoDismiss) {
        this.autoDismiss = autoDismiss;
    }

    /** Milliseconds after which the dialog closes itself; 0 for never. */
    public void setTimeout(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    public void showWithMessage(String message) {
        TextView text = (TextView) dialog.findViewById(R.id.loading_message);
        text.setText(message);
        // A null or empty message hides the text view, leaving only the spinner.
        text.setVisibility(message == null || message.isEmpty() ? View.GONE : View.VISIBLE);
        dialog.show();
        // Any earlier timer is removed first, so showing again restarts the delay instead of
        // adding a second one.
        handler.removeCallbacks(timeout);
        if (autoDismiss && timeoutMs > 0) {
            handler.postDelayed(timeout, timeoutMs);
        }
    }

    public boolean isDialogShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        // Removing the pending timer first keeps a later timeout from closing a dialog that was
        // shown again after this close.
        handler.removeCallbacks(timeout);
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
