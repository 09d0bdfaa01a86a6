package com.quavivio.app.framework.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * A "please wait" dialog shown while a request runs.
 */
public class LoadingDialog extends ProgressDialog {

    public LoadingDialog(Context context) {
        super(context);
        setIndeterminate(true);
        setCanceledOnTouchOutside(false);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private int timeoutMs;
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            if (isShowing()) {
                dismiss();
            }
        }
    };

    /** Whether the back key closes the dialog. */
    public void setCancelEnabled(boolean cancelable) {
        setCancelable(cancelable);
    }

    /** Whether a touch outside the dialog closes it. */
    public void setTouchCancelable(boolean cancelable) {
        setCanceledOnTouchOutside(cancelable);
    }

    /** Milliseconds after which showMessage's dialog closes itself; 0 for never. */
    public void setTimeout(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    /** Shows the dialog with the message, for the timeout at most. */
    public void showMessage(String message) {
        setMessage(message);
        show();
        handler.removeCallbacks(timeout);
        if (timeoutMs > 0) {
            handler.postDelayed(timeout, timeoutMs);
        }
    }

    public boolean isDialogShowing() {
        return isShowing();
    }

    @Override
    public void dismiss() {
        handler.removeCallbacks(timeout);
        super.dismiss();
    }
}
