/*
 * Formats times with Locale.CHINA patterns. formatTimeRange decides how much of the end time to
 * repeat by comparing its year and day with the begin, then joins both through the time_range
 * string resource.
 */
package com.quavivio.app.util;

import android.content.Context;

import com.quavivio.app.all.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Dates and times as the lists show them.
 */
public class DateTimeUtils {

    /** A time (ms) in the pattern, e.g. "yyyy.MM.dd HH:mm". */
    public static String formatTime(long millis, String pattern) {
        // A new formatter on each call, since SimpleDateFormat is not thread-safe. Locale.CHINA
        // fixes the locale whatever the device is set to.
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(millis));
    }

    /**
     * From begin to end (seconds if inSeconds, else ms): "2026.12.05 09:00-17:00" within one day,
     * "2026.12.05 09:00-12.06 17:00" across days, with the year again when it changes.
     */
    public static String formatTimeRange(Context context, long begin, long end, boolean inSeconds) {
        // Seconds are multiplied by 1000L, so 1500 s becomes 1500000 ms; millisecond values pass
        // through unchanged.
        long b = inSeconds ? begin * 1000L : begin, e = inSeconds ? end * 1000L : end;
        Calendar cb = Calendar.getInstance(), ce = Calendar.getInstance();
        cb.setTimeInMillis(b);
        ce.setTimeInMillis(e);
        String endPattern;
        // A begin at 09:00 and an end at 17:00 on the same day give "HH:mm" for the end; the next
        // day gives "MM.dd HH:mm"; another year repeats the full date. The begin always carries
        // its full date.
        if (cb.get(Calendar.YEAR) != ce.get(Calendar.YEAR)) {
            endPattern = "yyyy.MM.dd HH:mm";
        } else if (cb.get(Calendar.DAY_OF_YEAR) != ce.get(Calendar.DAY_OF_YEAR)) {
            endPattern = "MM.dd HH:mm";
        } else {
            endPattern = "HH:mm";
        }
        return context.getString(R.string.time_range, formatTime(b, "yyyy.MM.dd HH:mm"), formatTime(e, endPattern));
    }
}
