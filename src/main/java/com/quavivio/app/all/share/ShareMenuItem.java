/*
 * Holds one immutable sheet entry. Each public constructor takes either a string resource or
 * literal text, and the private constructor sets the other form to null or 0, so ActionSheet can
 * tell which one to use.
 */
package com.quavivio.app.all.share;

import android.view.View;

/** An entry of an {@link ActionSheet}: its words (text or a string resource), red when important, and its click. */
public class ShareMenuItem {
    public final String text;
    public final int textResId;
    public final boolean important;
    /**
     * May be null; a click on the entry still closes the sheet.
     */
    public final View.OnClickListener onClickListener;

    public ShareMenuItem(int textResId, boolean important, View.OnClickListener onClickListener) {
        this(null, textResId, important, onClickListener);
    }

    public ShareMenuItem(String text, boolean important, View.OnClickListener onClickListener) {
        this(text, 0, important, onClickListener);
    }

    private ShareMenuItem(String text, int textResId, boolean important, View.OnClickListener onClickListener) {
        this.text = text;
        this.textResId = textResId;
        this.important = important;
        this.onClickListener = onClickListener;
    }
}
