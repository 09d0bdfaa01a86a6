/*
 * A ProgressDialog preset with the loading message that stays open when the user touches outside
 * it.
 */
package com.quavivio.app.all.widget;

import android.app.ProgressDialog;
import android.content.Context;

import com.quavivio.app.all.R;

/**
 * The "loading" dialog of a screen that waits for its content: a spinner and a line of text,
 * in the given dialog theme (an AlertDialog THEME_* constant or a theme resource).
 */
public class LoadingView extends ProgressDialog {

    public LoadingView(Context context, int theme) {
        super(context, theme);
        setMessage(context.getString(R.string.loading));
        // Only outside taps are blocked; the back key can still cancel the dialog unless a caller
        // changes that.
        setCanceledOnTouchOutside(false);
    }
}
