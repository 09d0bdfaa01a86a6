/*
 * Turns a time in unix seconds, given as text, into a label relative to now. Elapsed seconds pick
 * the minute and hour cases, and the calendar year and day of the year pick yesterday or a full
 * date, all in the device's default time zone.
 */
package com.quavivio.app.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** The times of topics and replies (unix seconds, as text) as the community shows them. */
public class TimeUtil {

    /**
     * How long ago: "刚刚" within a minute, "N分钟前", "N小时前" the same day, "昨天 HH:mm", then
     * "MM-dd HH:mm" this year and "yyyy-MM-dd" before. "" when the time is none.
     */
    public static String formatTime(String seconds) {
        long s = StringUtils.parseLong(seconds);
        if (s <= 0) {
            return "";
        }
        Date when = new Date(s * 1000);
        // Negative when the time lies in the future, which falls into the first case below.
        long ago = (System.currentTimeMillis() - when.getTime()) / 1000;
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTime(when);
        boolean sameYear = now.get(Calendar.YEAR) == then.get(Calendar.YEAR);
        // Days of the year only compare within one year, so the checks below pair this with
        // sameYear; a time on 31 Dec seen on 1 Jan falls through to yyyy-MM-dd.
        int dayDiff = now.get(Calendar.DAY_OF_YEAR) - then.get(Calendar.DAY_OF_YEAR);
        if (ago < 60) {
            return "刚刚";
        }
        if (ago < 3600) {
            return ago / 60 + "分钟前";
        }
        // Example: 5400 s ago on the same day gives 5400 / 3600 = 1, so "1小时前".
        if (sameYear && dayDiff == 0) {
            return ago / 3600 + "小时前";
        }
        if (sameYear && dayDiff == 1) {
            return "昨天 " + new SimpleDateFormat("HH:mm", Locale.CHINA).format(when);
        }
        return new SimpleDateFormat(sameYear ? "MM-dd HH:mm" : "yyyy-MM-dd", Locale.CHINA).format(when);
    }

    /** A topic's display time, as formatTime shows it. */
    public static String formatDisplayTime(String seconds) {
        return formatTime(seconds);
    }
}
