/*
 * Picks a pattern by comparing the date with now in the default calendar, then formats with a new
 * SimpleDateFormat. That class is not thread-safe, so one is never shared.
 */
package com.quavivio.app.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** A time as a list shows it: the hour today, month and day this year, else the full date. */
public class DateFormatUtil {

    public static String formatTime(Date date) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        String pattern;
        // The year is compared first, so the same day of year in another year still gets the full
        // date. Any time on today's date, even a later one, shows only HH:mm.
        if (now.get(Calendar.YEAR) != then.get(Calendar.YEAR)) {
            pattern = "yyyy-MM-dd HH:mm";
        } else if (now.get(Calendar.DAY_OF_YEAR) != then.get(Calendar.DAY_OF_YEAR)) {
            pattern = "MM-dd HH:mm";
        } else {
            pattern = "HH:mm";
        }
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }
}
