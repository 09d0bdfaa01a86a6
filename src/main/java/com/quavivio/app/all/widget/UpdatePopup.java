/*
 * Wraps a title-less dialog whose single text view, when tapped, closes the dialog and then runs
 * the click listener set on it; a touch outside also closes it.
 */
package com.quavivio.app.all.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.quavivio.app.all.R;

/**
 * Tells that a downloaded offline map has a newer version; a tap on it runs the click listener
 * (which opens the offline maps) and closes it.
 */
public class UpdatePopup {
    private final Dialog dialog;
    private final TextView text;

    public UpdatePopup(Context context) {
        dialog = new Dialog(context);
        // Window features must be requested before content is set, so this stays ahead of
        // setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_offline_update);
        dialog.setCanceledOnTouchOutside(true);
        text = (TextView) dialog.findViewById(R.id.offline_update_text);
    }

    public void show() {
        dialog.show();
    }

    public void setOnClickListener(final View.OnClickListener listener) {
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing first means the listener runs with the dialog already gone.
                dialog.dismiss();
                listener.onClick(v);
            }
        });
    }
}
