/*
 * A TextView that copies its whole text to the clipboard as plain text on a long press or a call
 * to copy(), then reports the copied text to the listener.
 */
package com.quavivio.app.all.widget;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * A text the user can copy: a long press (or copy()) puts it on the clipboard and tells the
 * copy listener.
 */
public class TextViewEx extends TextView {

    public interface OnCopyListener {
        void onCopy(View view, CharSequence text);
    }

    private OnCopyListener onCopyListener;

    public TextViewEx(Context context) {
        this(context, null);
    }

    public TextViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Returning true consumes the long press, so no other long-press handling follows the
        // copy.
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                copy();
                return true;
            }
        });
    }

    public void setOnCopyListener(OnCopyListener listener) {
        onCopyListener = listener;
    }

    /** Puts the text on the clipboard; an empty text is not copied. */
    public void copy() {
        CharSequence text = getText();
        // An empty text returns before the clipboard is touched, so the listener is not told
        // either.
        if (text == null || text.length() == 0) {
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip has no label; it replaces whatever the clipboard held.
        clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
        if (onCopyListener != null) {
            onCopyListener.onCopy(this, text);
        }
    }
}
