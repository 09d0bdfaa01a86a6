/*
 * Replaces a view's background while keeping its padding.
 */
package com.quavivio.app.all.util;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Small view helpers.
 */
public class ViewUtils {

    /** Sets the view's background, keeping its padding. */
    public static void applyBackground(View view, Drawable background) {
        // A new background can bring its own padding, so the view's padding is read first and set
        // again afterwards.
        int l = view.getPaddingLeft(), t = view.getPaddingTop(), r = view.getPaddingRight(), b = view.getPaddingBottom();
        view.setBackground(background);
        view.setPadding(l, t, r, b);
    }
}
