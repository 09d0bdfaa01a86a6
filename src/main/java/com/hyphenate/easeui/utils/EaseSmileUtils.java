/*
 * Wraps chat text in a Spannable without adding any image spans, so emoji codes stay exactly as
 * typed. Null text becomes an empty Spannable, and the chat-row variant ignores its listener and
 * delegates to getSmiledTextOutside.
 */
package com.hyphenate.easeui.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;

/** Text with its emoji codes: the app sends emoji as text, so the text shows as it is. */
public class EaseSmileUtils {
    public static Spannable getSmiledTextOutside(Context context, CharSequence text) {
        return new SpannableString(text == null ? "" : text);
    }

    /** The same text for a chat row (listener: the row's click listener, which the text does not use). */
    public static Spannable getSmiledText(Context context, CharSequence text,
                                          com.hyphenate.easeui.widget.chatrow.EaseChatRow.MessageListItemClickListener listener) {
        return getSmiledTextOutside(context, text);
    }
}
