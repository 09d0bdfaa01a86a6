/*
 * Builds an AlertDialog list from TextSet rows, reading each row's text from its string resource,
 * and takes over the list's click handling so a tap runs the row's own listener with the anchor
 * view. A row closes the dialog only when its bClickClose is set; the cancel button always closes
 * it.
 */
package com.quavivio.app.framework.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.quavivio.app.all.bean.TextSet;

import java.util.ArrayList;

/**
 * A list of choices over a screen: each TextSet is one row that runs its listener when tapped
 * and closes the list if it says so.
 */
public class PopupListUtil {

    /** titleRes 0 shows no title; withCancel adds a cancel button. */
    public static AlertDialog show(Activity activity, final View anchor, int titleRes, final ArrayList<TextSet> items,
                                   boolean withCancel) {
        CharSequence[] texts = new CharSequence[items.size()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = activity.getString(items.get(i).textResId);
        }
        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        if (titleRes != 0) {
            b.setTitle(titleRes);
        }
        // A null listener leaves taps unhandled by the dialog itself, so the item listener set
        // below does all the work.
        b.setItems(texts, null);
        if (withCancel) {
            b.setNegativeButton(android.R.string.cancel, null);
        }
        final AlertDialog dialog = b.create();
        // The list view exists only after create, so the listener is attached between create and
        // show.
        dialog.getListView().setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                TextSet set = items.get(position);
                // The dialog is dismissed before the row's listener runs, so a listener that opens
                // another dialog finds this one already closing.
                if (set.bClickClose) {
                    dialog.dismiss();
                }
                if (set.onClickListener != null) {
                    // The listener gets the anchor, which may be null, not the tapped row view.
                    set.onClickListener.onClick(anchor);
                }
            }
        });
        dialog.show();
        return dialog;
    }
}
