package com.quavivio.app.framework.widget;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A "please wait" dialog shown while a request runs.
 */
public class LoadingDialog extends ProgressDialog {

    public LoadingDialog(Context context) {
        super(context);
        setIndeterminate(true);
        setCanceledOnTouchOutside(false);
    }
}
