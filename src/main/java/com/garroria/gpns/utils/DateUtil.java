/*
 * Formats epoch milliseconds with a caller-given pattern, always using the Locale.CHINA locale.
 */
package com.garroria.gpns.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as text.
 */
public class DateUtil {

    /** The time (ms since 1970) in the pattern, e.g. "yyyy年M月". */
    public static String getStringByFormat(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(millis));
    }
}
