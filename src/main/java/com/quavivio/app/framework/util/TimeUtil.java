/*
 * Formats millisecond times in the device's default time zone as hour-minute or date-hour-minute
 * text, with a new formatter on each call.
 */
package com.quavivio.app.framework.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Times (milliseconds) as the screens show them. */
public class TimeUtil {

    /** "HH:mm". */
    public static String formatTime(long millis) {
        return new SimpleDateFormat("HH:mm", Locale.CHINA).format(new Date(millis));
    }

    /** "yyyy-MM-dd HH:mm". */
    public static String formatDateTime(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(millis));
    }
}
