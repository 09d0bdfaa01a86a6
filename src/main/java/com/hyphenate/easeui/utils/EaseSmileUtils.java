package com.hyphenate.easeui.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;

/** Text with its emoji codes: the app sends emoji as text, so the text shows as it is. */
public class EaseSmileUtils {
    public static Spannable getSmiledTextOutside(Context context, CharSequence text) {
        return new SpannableString(text == null ? "" : text);
    }
}
