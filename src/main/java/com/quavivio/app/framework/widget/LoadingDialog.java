package com.quavivio.app.framework.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.WindowManager;

/**
 * A "please wait" dialog shown while a request runs.
 */
public class LoadingDialog extends ProgressDialog {

    public LoadingDialog(Context context) {
        super(context);
        setIndeterminate(true);
        setCanceledOnTouchOutside(false);
    }

    /** A non-modal dialog lets touches outside it reach the screen behind. */
    public void setNonModal(boolean nonModal) {
        if (nonModal) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        }
    }

    public void showWithMessage(String message) {
        setMessage(message);
        show();
    }
}
