/*
 * Builds a dialog from the popup_menu layout, fills its one entry from a TextSet (text, red colour
 * when important, click action), adds an optional title and a cancel entry, and shows it anchored
 * to the bottom edge. The dialog comes back already showing, so the caller can dismiss it. The
 * caller's onDismiss is set on the dialog, so it runs whichever way the menu closes: entry,
 * cancel, back or outside touch.
 */
package com.quavivio.app.all.tabinfo;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.quavivio.app.all.R;
import com.quavivio.app.all.bean.TextSet;

/**
 * A menu at the bottom of the screen with one entry (red when important) and a cancel entry; the
 * entry's click closes the menu unless the entry says otherwise.
 */
public class PopupMenuUtil {

    /**
     * @param titleResId a title above the entry, 0 for none
     * @param onDismiss  told when the menu closes, or null
     * @param cancelable the menu closes on back and on a touch outside it
     */
    public static Dialog show(Activity activity, View parent, int titleResId, final TextSet item,
                              DialogInterface.OnDismissListener onDismiss, boolean cancelable) {
        final Dialog dialog = new Dialog(activity, R.style.Dialog);
        View content = LayoutInflater.from(activity).inflate(R.layout.popup_menu, null);
        TextView title = (TextView) content.findViewById(R.id.popup_menu_title);
        // With titleResId 0 the title keeps whatever visibility the layout gives it; only a
        // nonzero id sets the text and makes the title visible.
        if (titleResId != 0) {
            title.setText(titleResId);
            title.setVisibility(View.VISIBLE);
        }
        TextView entry = (TextView) content.findViewById(R.id.popup_menu_item);
        entry.setText(item.textResId);
        if (item.important) {
            entry.setTextColor(activity.getResources().getColor(R.color.menu_important));
        }
        entry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When bClickClose is false the menu stays open after the click, and the entry's
                // listener alone decides what happens next.
                if (item.bClickClose) {
                    dialog.dismiss();
                }
                // A TextSet without a listener is allowed; the entry then only closes the menu, or
                // does nothing at all when bClickClose is false.
                if (item.onClickListener != null) {
                    item.onClickListener.onClick(v);
                }
            }
        });
        content.findViewById(R.id.popup_menu_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(content);
        // One flag drives both back-key and outside-touch cancelling; with false, the only ways
        // out are the cancel entry and an entry that closes.
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);
        dialog.setOnDismissListener(onDismiss);
        Window window = dialog.getWindow();
        if (window != null) {
            // BOTTOM gravity with full width and wrapped height lays the dialog out as a sheet
            // along the bottom edge; these window settings are applied before show().
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        dialog.show();
        return dialog;
    }
}
