/*
 * Callback contract that forwards clicks from views inside list rows.
 */
package com.quavivio.app.util;

import android.view.View;

/**
 * A click on a view inside a list row (its tag tells the row), passed up to the screen.
 */
public interface OnInnerClickListener {
    void onInnerClick(View v);
}
