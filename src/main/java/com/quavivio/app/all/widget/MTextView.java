/*
 * A TextView whose setMText sets the text together with its line limit, so each call replaces any
 * limit an earlier call set.
 */
package com.quavivio.app.all.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The text view of topic and reply contents: it shows text with emoji spans, cut to a number of
 * lines with an ellipsis at the end when given one.
 */
public class MTextView extends TextView {

    public MTextView(Context context) {
        super(context);
    }

    public MTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** The whole text, on as many lines as it takes. */
    public void setMText(CharSequence text) {
        setMText(text, Integer.MAX_VALUE);
    }

    /** The text on at most maxLines lines (0 or less: no limit), ending in "…" when cut. */
    public void setMText(CharSequence text, int maxLines) {
        // Integer.MAX_VALUE, which the one-argument form passes, also counts as no limit, so that
        // form never ellipsizes.
        if (maxLines > 0 && maxLines < Integer.MAX_VALUE) {
            setMaxLines(maxLines);
            setEllipsize(TextUtils.TruncateAt.END);
        } else {
            // Both settings are reset here because an earlier call may have left a line limit and
            // an ellipsis.
            setMaxLines(Integer.MAX_VALUE);
            setEllipsize(null);
        }
        setText(text);
    }
}
