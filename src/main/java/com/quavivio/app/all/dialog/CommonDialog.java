/*
 * Wraps a Dialog built from one layout, with its views looked up once in the constructor. The text
 * and visibility setters return this, so they can be chained before show, while the two click
 * setters return nothing and end a chain. The buttons do not close the dialog themselves; whatever
 * listener is set decides.
 */
package com.quavivio.app.all.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.R;

/**
 * A question with a title, an icon, a message and two buttons; the setters chain.
 */
public class CommonDialog extends Dialog {
    private final TextView titleView;
    private final View iconView;
    private final TextView messageView;
    private final Button positiveButton;
    private final Button negativeButton;

    /**
     * All the views are found right after setContentView, so the fields are non-null only if the
     * layout holds every id.
     */
    public CommonDialog(Context context, int style) {
        super(context, style);
        setContentView(R.layout.dialog_common);
        titleView = (TextView) findViewById(R.id.common_dialog_title);
        iconView = findViewById(R.id.common_dialog_icon);
        messageView = (TextView) findViewById(R.id.common_dialog_message);
        positiveButton = (Button) findViewById(R.id.common_dialog_positive);
        negativeButton = (Button) findViewById(R.id.common_dialog_negative);
    }

    /** Width as a part of the screen's width. */
    public CommonDialog setWidthRatio(float ratio) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // The width is the screen width times the ratio, truncated: with a screenWidth of 1080 and
        // ratio 0.8 the window is 864 px wide.
        lp.width = (int) (AllOnlineApp.screenWidth * ratio);
        getWindow().setAttributes(lp);
        return this;
    }

    public CommonDialog setTitleVisibility(int visibility) {
        titleView.setVisibility(visibility);
        return this;
    }

    public CommonDialog setTitle(String title) {
        titleView.setText(title);
        return this;
    }

    public CommonDialog setIconVisibility(int visibility) {
        iconView.setVisibility(visibility);
        return this;
    }

    public CommonDialog setMessage(String message) {
        messageView.setText(message);
        return this;
    }

    public CommonDialog setPositiveText(String text) {
        positiveButton.setText(text);
        return this;
    }

    /**
     * Takes a string resource id, unlike setPositiveText, which takes a String.
     */
    public CommonDialog setNegativeText(int textId) {
        negativeButton.setText(textId);
        return this;
    }

    /**
     * Replaces the button's click handler; no dismiss is added, so the listener has to close the
     * dialog if it should close.
     */
    public void setPositiveListener(View.OnClickListener listener) {
        positiveButton.setOnClickListener(listener);
    }

    public void setNegativeListener(View.OnClickListener listener) {
        negativeButton.setOnClickListener(listener);
    }
}
