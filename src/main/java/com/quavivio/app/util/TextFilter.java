/*
 * Drops every ISO control character (U+0000 to U+001F and U+007F to U+009F) from the text and
 * keeps the rest in order; null gives the empty string.
 */
package com.quavivio.app.util;

/** Cleans text a user types for a name: line breaks, tabs and other control characters are dropped. */
public class TextFilter {

    public static String filter(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder b = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!Character.isISOControl(c)) {
                b.append(c);
            }
        }
        return b.toString();
    }
}
