/*
 * Formats second counts as unit-by-unit duration text, and millisecond times as date or date-time
 * text in fixed patterns, creating a new SimpleDateFormat on each call instead of sharing one.
 */
package com.quavivio.app.framework.util;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats how long a device has been in its state.
 */
public class TimeFormatUtil {

    public static String formatDuration(Context context, long seconds) {
        // Four units allow days, hours, minutes and seconds all to appear.
        return formatDuration(context, seconds, 4);
    }

    /**
     * Seconds as days, hours, minutes and seconds, largest first, at most maxUnits of them,
     * for example "2天3小时".
     */
    public static String formatDuration(Context context, long seconds, int maxUnits) {
        long[] sizes = {86400, 3600, 60, 1};
        String[] names = {"天", "小时", "分", "秒"};
        StringBuilder sb = new StringBuilder();
        int units = 0;
        // Negative input counts as zero.
        long rest = Math.max(seconds, 0);
        // Zero parts are skipped and use up no unit: 90061 gives 1天1小时1分1秒, and with maxUnits 2
        // gives 1天1小时; 86401 with maxUnits 2 gives 1天1秒, as units need not be adjacent.
        for (int i = 0; i < sizes.length && units < maxUnits; i++) {
            long n = rest / sizes[i];
            rest %= sizes[i];
            // Seconds print a zero only when every larger part was zero, so 0 gives "0秒" instead
            // of empty text; maxUnits 0 still gives "".
            if (n > 0 || (i == sizes.length - 1 && units == 0)) {
                sb.append(n).append(names[i]);
                units++;
            }
        }
        return sb.toString();
    }

    /** "2026-12-14" of a time in milliseconds. */
    public static String formatDate(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(millis));
    }

    /** "2026-12-14 08:30:00" of a time in milliseconds. */
    public static String formatDateTime(long millis) {
        return formatDateTime(new Date(millis));
    }

    public static String formatDateTime(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(date);
    }
}
