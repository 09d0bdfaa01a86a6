/*
 * A title bar inflated from my_actionbar, with setters for its back icon, title, right text or
 * icon, and left text. initActionbar sets up the usual layout and gives the back icon a default
 * action. The other setters change single parts afterwards, so the order of calls matters for
 * listeners.
 */
package com.quavivio.app.all.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavivio.app.all.R;

/** A screen's title bar: a back button that closes the screen, the title, and an optional right text or icon. */
public class MyActionbar extends LinearLayout {
    private final ImageView backView;
    private final TextView titleView;
    private final TextView rightTextView;
    private final ImageView rightIconView;
    private final TextView leftTextView;

    public MyActionbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.my_actionbar, this);
        backView = (ImageView) findViewById(R.id.actionbar_back);
        titleView = (TextView) findViewById(R.id.actionbar_title);
        rightTextView = (TextView) findViewById(R.id.actionbar_right_text);
        rightIconView = (ImageView) findViewById(R.id.actionbar_right_icon);
        leftTextView = (TextView) findViewById(R.id.actionbar_left_text);
    }

    /** 0 leaves out the right text or icon. */
    public void initActionbar(boolean showBack, int titleResId, int rightTextResId, int rightIconResId) {
        backView.setVisibility(showBack ? VISIBLE : GONE);
        // The default back action calls onBackPressed only when the bar's context is an Activity;
        // in any other context the tap does nothing.
        backView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getContext() instanceof Activity) {
                    ((Activity) getContext()).onBackPressed();
                }
            }
        });
        // The title must be a real string resource; unlike the right slots, 0 is not skipped here.
        titleView.setText(titleResId);
        rightTextView.setVisibility(rightTextResId == 0 ? GONE : VISIBLE);
        if (rightTextResId != 0) {
            rightTextView.setText(rightTextResId);
        }
        rightIconView.setVisibility(rightIconResId == 0 ? GONE : VISIBLE);
        if (rightIconResId != 0) {
            rightIconView.setImageResource(rightIconResId);
        }
    }

    public void setRightText(int textResId) {
        rightTextView.setText(textResId);
    }

    public void setRightTextClickListener(OnClickListener listener) {
        rightTextView.setOnClickListener(listener);
    }

    public void setTitle(int titleResId) {
        titleView.setText(titleResId);
    }

    public void setLeftImageResource(int resId) {
        // This also makes the icon visible, even if initActionbar hid it.
        backView.setImageResource(resId);
        backView.setVisibility(VISIBLE);
    }

    public void setLeftImageClickListener(OnClickListener listener) {
        // Replaces the default back action from initActionbar. Call it after initActionbar,
        // because a later initActionbar sets the default again.
        backView.setOnClickListener(listener);
    }

    /** A word beside the back button (what it goes back to). */
    public void setLeftText(int textResId) {
        leftTextView.setText(textResId);
        // The left text keeps the visibility its layout gives it until shown here; no code here
        // hides it again.
        leftTextView.setVisibility(VISIBLE);
    }

    public void setLeftTextCLickListener(OnClickListener listener) {
        leftTextView.setOnClickListener(listener);
    }
}
