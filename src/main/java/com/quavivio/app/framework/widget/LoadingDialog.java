/*
 * Extends ProgressDialog with a main-thread timer: a Runnable posted when the dialog shows closes
 * it after the timeout and tells the listener, and every dismiss, a cancel included, removes the
 * pending Runnable so an old timer never closes a later showing. The static show and start set
 * message, cancel behaviour, listener and timeout in one go, while setTimeout followed by
 * showMessage reuses an existing dialog. The listener's onDismiss hears every close, so a cancel
 * or a timeout also reports a dismiss.
 */
package com.quavivio.app.framework.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.WindowManager;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

/**
 * A waiting dialog that gives up after a time: the listener hears of a cancel by the user and of
 * the timeout, after which the dialog closes itself.
 */
public class LoadingDialog extends ProgressDialog {

    /**
     * onCancel is the only method a listener must write; the others default to doing nothing.
     */
    public interface LoadingDialogListener {
        void onCancel(DialogInterface dialog);

        default void onTimeout(DialogInterface dialog) {
        }

        /** The dialog closed, for whatever reason. */
        default void onDismiss(DialogInterface dialog) {
        }
    }

    /**
     * Bound to the main looper, so the timeout always runs on the UI thread, where the dialog may
     * be dismissed.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LoadingDialogListener listener;
    /**
     * Read only by showMessage; start uses its own timeout argument and leaves this field as it
     * was, so a later showMessage waits without end unless setTimeout was called.
     */
    private int timeoutMs;
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            // A dialog already closed when the Runnable fires reports nothing.
            if (isShowing()) {
                dismiss();
                // dismiss removes this same Runnable, which does no harm while it is already
                // running.
                if (listener != null) listener.onTimeout(LoadingDialog.this);
            }
        }
    };

    public LoadingDialog(Context context) {
        super(context);
        setIndeterminate(true);
        // Touches outside never close the dialog unless setTouchCancelable says so.
        setCanceledOnTouchOutside(false);
    }

    /** Shows a dialog; timeoutMs 0 or less waits without end. */
    public static LoadingDialog show(Context context, String title, String message, boolean cancelable, int timeoutMs,
                                     LoadingDialogListener listener) {
        LoadingDialog d = new LoadingDialog(context);
        d.start(title, message, cancelable, timeoutMs, listener);
        return d;
    }

    /** Shows this dialog with the listener told of its cancel, timeout and close. */
    protected void start(String title, String message, boolean cancelable, int timeoutMs,
                         final LoadingDialogListener listener) {
        this.listener = listener;
        if (!TextUtils.isEmpty(title)) setTitle(title);
        setMessage(message);
        setCancelable(cancelable);
        // Set again because start may run on a dialog whose setTouchCancelable changed it.
        setCanceledOnTouchOutside(false);
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // The timer is removed first, so a cancelled dialog never also reports a timeout.
                handler.removeCallbacks(timeout);
                if (listener != null) listener.onCancel(dialog);
            }
        });
        // Replaces any dismiss listener set before start.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (listener != null) listener.onDismiss(dialog);
            }
        });
        show();
        // The timer starts after show: timeoutMs 15000 closes the dialog 15 s later unless it was
        // dismissed or cancelled before.
        if (timeoutMs > 0) handler.postDelayed(timeout, timeoutMs);
    }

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
        // The earlier timer is removed first, so calling showMessage again restarts the full
        // timeout instead of keeping the old deadline.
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
        // The timer is removed before the attempt, so even a dismiss that throws stops the
        // timeout.
        handler.removeCallbacks(timeout);
        try {
            super.dismiss();
        } catch (IllegalArgumentException e) {
            // the window went with its activity
        }
    }

    /** A non-modal dialog lets touches outside it reach the screen behind. */
    public void setNonModal(boolean nonModal) {
        if (nonModal) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        }
    }

    /**
     * Unlike showMessage, no timer is started or removed, so one already pending still fires.
     */
    public void showWithMessage(String message) {
        setMessage(message);
        show();
    }
}
