package com.quavivio.app.util;

/**
 * Text helpers of the newer screens.
 */
public class StringUtils {

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }
}
