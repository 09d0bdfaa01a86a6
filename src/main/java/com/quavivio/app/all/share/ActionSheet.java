/*
 * Builds a bottom PopupWindow from the action_sheet layout. show fills the entry list from
 * ShareMenuItems, sets the title and the cancel entry, and shows the sheet at the parent's bottom;
 * showConfirm is show with a single item. The popup is returned so the caller can dismiss it.
 */
package com.quavivio.app.all.share;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quavivio.app.all.R;

import java.util.Collections;
import java.util.List;

/** A sheet of entries at the bottom of the screen, with an optional title and a cancel entry; an entry's click closes it. */
public class ActionSheet {

    /**
     * @param titleResId a title above the entries, 0 for none
     * @param withCancel a cancel entry below the entries
     */
    public static PopupWindow show(Context context, View parent, int titleResId, List<ShareMenuItem> items,
                                   boolean withCancel, PopupWindow.OnDismissListener... onDismiss) {
        View content = LayoutInflater.from(context).inflate(R.layout.action_sheet, null);
        // Full width, as tall as its content, and focusable, so the popup takes key events such as
        // back.
        final PopupWindow popup = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A transparent background is set because PopupWindow needs a background for touches
        // outside it to dismiss it.
        popup.setBackgroundDrawable(new ColorDrawable(0));
        popup.setOutsideTouchable(true);
        TextView title = (TextView) content.findViewById(R.id.action_sheet_title);
        // With 0, the title's visibility stays as the layout defines it.
        if (titleResId != 0) {
            title.setText(titleResId);
            title.setVisibility(View.VISIBLE);
        }
        LinearLayout entries = (LinearLayout) content.findViewById(R.id.action_sheet_items);
        for (final ShareMenuItem item : items) {
            TextView entry = (TextView) LayoutInflater.from(context).inflate(R.layout.action_sheet_item, entries, false);
            // Literal text wins over the resource id when both are present.
            if (item.text != null) {
                entry.setText(item.text);
            } else {
                entry.setText(item.textResId);
            }
            if (item.important) {
                entry.setTextColor(context.getResources().getColor(R.color.menu_important));
            }
            entry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The sheet is dismissed before the entry's action runs, so it is already gone
                    // when the action starts.
                    popup.dismiss();
                    if (item.onClickListener != null) {
                        item.onClickListener.onClick(v);
                    }
                }
            });
            entries.addView(entry);
        }
        View cancel = content.findViewById(R.id.action_sheet_cancel);
        // GONE rather than INVISIBLE, so a hidden cancel entry takes no space.
        cancel.setVisibility(withCancel ? View.VISIBLE : View.GONE);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });
        // Only the first dismiss listener is used; any extra ones are ignored.
        if (onDismiss != null && onDismiss.length > 0) {
            popup.setOnDismissListener(onDismiss[0]);
        }
        popup.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
        return popup;
    }

    /** One entry that confirms what the user asked for, under a title. */
    public static PopupWindow showConfirm(Context context, View parent, int titleResId, ShareMenuItem item,
                                          PopupWindow.OnDismissListener onDismiss, boolean withCancel) {
        // A null listener becomes an empty array, which show treats as no listener at all.
        return show(context, parent, titleResId, Collections.singletonList(item), withCancel,
                onDismiss == null ? new PopupWindow.OnDismissListener[0] : new PopupWindow.OnDismissListener[]{onDismiss});
    }
}
