/*
 * Shows a drop-down popup with two entries, topic and red packet, under a view of the owning
 * activity. A tap on either entry is mapped to a MENUENUM value, handed to the listener if one is
 * set, and the popup then closes itself.
 */
package com.quavivio.app.all.widget;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.quavivio.app.all.R;

/**
 * The right-side popup of the community: start a topic or a red-packet topic. A tap is reported
 * to the listener, then the popup closes.
 */
public class PopupMenu extends PopupWindow implements View.OnClickListener {
    private final Activity activity;
    private PopupMenuListener menuListener;

    public enum MENUENUM {
        TOPIC, REDPACKET
    }

    public interface PopupMenuListener {
        void onClick(MENUENUM type);
    }

    public PopupMenu(Activity activity) {
        super(activity);
        this.activity = activity;
        // Inflated without a parent, so the WRAP_CONTENT size set below decides the popup's
        // extent.
        View menuView = LayoutInflater.from(activity).inflate(R.layout.community_menu_right, null);
        setContentView(menuView);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(true);
        // A background drawable, here fully transparent, is needed on older platforms for outside
        // touches and the back key to close the popup.
        setBackgroundDrawable(new ColorDrawable(0x00000000));
        menuView.findViewById(R.id.community_menu_topic).setOnClickListener(this);
        menuView.findViewById(R.id.community_menu_redpacket).setOnClickListener(this);
    }

    /** Drops the menu below the view anchorId of the activity. */
    public void show(int anchorId) {
        showAsDropDown(activity.findViewById(anchorId));
    }

    public void setOnMenuClickListener(PopupMenuListener listener) {
        menuListener = listener;
    }

    @Override
    public void onClick(View v) {
        // Only the two entries are wired to this listener, so any id other than the topic one is
        // taken as the red packet.
        MENUENUM type = v.getId() == R.id.community_menu_topic ? MENUENUM.TOPIC : MENUENUM.REDPACKET;
        if (menuListener != null) {
            menuListener.onClick(type);
        }
        dismiss();
    }
}
