/*
 * Builds a table from bracketed codes to emoji characters once, in a static block, and uses it to
 * rewrite text. parseEmoji scans for each '[' and the next ']', looks up the bracketed text and
 * replaces each match in a builder that keeps spans. getEmojiText makes the same call for plain
 * strings.
 */
package com.quavivio.app.util;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The community's emoji. The emoji keyboard writes each one as its Unicode character; texts that
 * carry the older "[name]" codes show them as the same characters.
 */
public class EmojiUtil {
    /** Code to character, in the keyboard's order. */
    public static final Map<String, String> EMOJI = new LinkedHashMap<>();

    static {
        // codes and chars are parallel arrays: codes[i] maps to chars[i], so both must keep the
        // same length and order. The loop runs over codes.length.
        String[] codes = {"微笑", "大笑", "害羞", "眨眼", "色", "亲亲", "得意", "流泪", "大哭", "生气",
                "惊讶", "疑问", "睡觉", "酷", "汗", "再见", "强", "弱", "握手", "胜利",
                "OK", "鼓掌", "爱心", "心碎", "玫瑰", "礼物", "蛋糕", "太阳", "月亮", "汽车"};
        int[] chars = {0x1F642, 0x1F604, 0x1F60A, 0x1F609, 0x1F60D, 0x1F618, 0x1F60F, 0x1F622, 0x1F62D, 0x1F620,
                0x1F632, 0x2753, 0x1F634, 0x1F60E, 0x1F613, 0x1F44B, 0x1F44D, 0x1F44E, 0x1F91D, 0x270C,
                0x1F44C, 0x1F44F, 0x2764, 0x1F494, 0x1F339, 0x1F381, 0x1F382, 0x2600, 0x1F319, 0x1F697};
        for (int i = 0; i < codes.length; i++) {
            // Character.toChars gives two chars for code points above 0xFFFF and one below, so an
            // emoji may be one or two chars long.
            EMOJI.put("[" + codes[i] + "]", new String(Character.toChars(chars[i])));
        }
    }

    /** The text with each "[name]" emoji code shown as its emoji; spans of the text are kept. */
    public static CharSequence parseEmoji(Context context, TextView view, CharSequence text) {
        if (text == null) {
            return "";
        }
        // The builder copies the text's spans, and replace keeps the spans outside the replaced
        // range.
        SpannableStringBuilder out = new SpannableStringBuilder(text);
        int start = 0;
        while ((start = indexOf(out, '[', start)) >= 0) {
            int end = indexOf(out, ']', start);
            if (end < 0) {
                // With no closing bracket left, no later code can match, so the scan stops.
                break;
            }
            // The key includes both brackets, as the table's keys do.
            String emoji = EMOJI.get(out.subSequence(start, end + 1).toString());
            if (emoji != null) {
                out.replace(start, end + 1, emoji);
                // Skipping past the inserted emoji keeps its characters from being scanned again.
                start += emoji.length();
            } else {
                // Moving on by one, not past the ']', lets a code start inside a failed match. In
                // "[[OK]" the first try "[[OK]" fails; the next search, from index 1, finds
                // "[OK]".
                start++;
            }
        }
        return out;
    }

    /** A topic's or a draft's text to show in the view, its emoji codes as emoji. */
    public static CharSequence getEmojiText(Context context, TextView view, String text) {
        return parseEmoji(context, view, text);
    }

    /**
     * A linear search from `from`; returns -1 when the char is absent.
     */
    private static int indexOf(Spanned s, char c, int from) {
        for (int i = from; i < s.length(); i++) {
            if (s.charAt(i) == c) {
                return i;
            }
        }
        return -1;
    }
}
