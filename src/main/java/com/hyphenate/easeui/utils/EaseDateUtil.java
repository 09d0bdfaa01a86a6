/*
 * Converts between date strings, Date objects and epoch timestamps, and turns timestamps into
 * chat-style labels such as today's time, yesterday, the day before, minutes ago or a weekday
 * name. Every method is static, and each call creates its own SimpleDateFormat and Calendar, so
 * calls share no mutable state. The calendar-day gap from getOffectDay feeds the hour and minute
 * gaps and most of the labelling methods, which pick an output pattern from the day offset. Most
 * methods catch their own exceptions and hand back null, -1, the raw input or a sentinel number
 * instead of throwing.
 */
package com.hyphenate.easeui.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Stateless helper class; the pattern constants below are the patterns its methods default to.
 */
public class EaseDateUtil {

    public final static String dateFormatYMD = "yyyy-MM-dd";

    public final static String dateFormatYMDHM = "yyyy-MM-dd HH:mm";

    public final static String dateFormatYMDHMS = "yyyy-MM-dd HH:mm:ss";

    public final static String dateFormatYM = "yyyy-MM";

    public final static String dateFormatMD = "MM/dd";

    public final static String dateFormatHM = "HH:mm";

    public final static String dateFormatMDHM = "MM-dd HH:mm";

    public final static String dateFormatHMS = "HH:mm:ss";

    /**
     * Slash-separated pattern; formatMsgTimeMillis picks it when showSlash is true and the dash
     * pattern dateFormatYMDHM otherwise.
     */
    public final static String dateFormatDMYHM = "yyyy/MM/dd HH:mm";

    /**
     * Returned by getTimeQuantum: AM for hours 0 to 11, PM from hour 12 on.
     */
    public static final String AM = "AM";
    public static final String PM = "PM";

    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000;

    /**
     * Any exception from format, such as a null date, is printed and null is returned.
     */
    public static String getStringByFormat(Date date, String dateFormat) {
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
        String dateString = null;
        try {
            dateString = formatter.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dateString;
    }

    /**
     * The input must match yyyy-MM-dd HH:mm:ss whatever dateFormat is; dateFormat only shapes the
     * output. The default parser is lenient, so single-digit fields such as "12:2:20" still parse,
     * and a failed parse returns null.
     */
    public static String getStringByFormat(String date, String dateFormat) {
        Date dt = null;
        String dateString = null;
        try {
            Calendar defaultCal = new GregorianCalendar();
            SimpleDateFormat bartDateFormat = new SimpleDateFormat(dateFormatYMDHMS);
            dt = bartDateFormat.parse(date);
            defaultCal.setTime(dt);
            bartDateFormat = new SimpleDateFormat(dateFormat);
            dateString = bartDateFormat.format(defaultCal.getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dateString;
    }

    public static String getStringByFormat(long time, String dateFormat) {
        try {
            new SimpleDateFormat(dateFormat);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A date that does not match dateFormat yields null; callers that go on to call getTime on the
     * result rely on their own catch blocks.
     */
    public static Date getDateByFormat(String date, String dateFormat) {
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        Date d = null;
        try {
            d = sdf.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return d;
    }

    /**
     * Formats the current moment in the default time zone and locale; an invalid pattern prints
     * the exception and returns null.
     */
    public static String getCurrentDate(String dateFormat) {
        Calendar calendar = null;
        SimpleDateFormat bartDateFormat = null;
        String dateString = null;
        try {
            calendar = new GregorianCalendar();
            bartDateFormat = new SimpleDateFormat(dateFormat);
            dateString = bartDateFormat.format(calendar.getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dateString;
    }

    public static String getCurrentDate(SimpleDateFormat formatter) {
        //使用默认时区和语言环境的当前时间
        Calendar cal = new GregorianCalendar();
        //cal.getTime()：取得当前时间的Date
        return formatter.format(cal.getTime());
    }

    /**
     * Current time as yyyy-MM-dd HH:mm:ss.
     */
    public static String getCurrentDate() {
        String dateString = null;
        try {
            dateString = getCurrentDate(dateFormatYMDHMS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dateString;
    }

    /**
     * Calendar.add carries over into larger fields, so adding 1 to DATE on the last day of a month
     * gives the first of the next. If date is null, setTime throws, the exception is caught, and
     * the calendar still holds the current time it was built with, so that is what is returned.
     */
    public static Date getDateByOffset(Date date, int time_field, int off_set) {
        Calendar defaultCal = new GregorianCalendar();
        try {
            // set given time for the calendar
            defaultCal.setTime(date);
            // offset the given field
            defaultCal.add(time_field, off_set);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return defaultCal.getTime();
    }

    /**
     * 基于当前日期的时间偏移量，当前时间
     */
    public static String getCurrentDateByOffset(String dateFormat, int time_field, int off_set) {
        // The offset is applied to the current time, then formatted; a negative off_set moves into
        // the past.
        String dateString = null;
        Calendar defaultCal = null;
        try {
            SimpleDateFormat bartDateFormat = new SimpleDateFormat(dateFormat);
            defaultCal = new GregorianCalendar();
            // offset the given field of the current time
            defaultCal.add(time_field, off_set);
            dateString = bartDateFormat.format(defaultCal.getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return dateString;
    }

    /**
     * 基于某个时间的偏移量，返回一个时间字符串
     */
    public static String getStringByOffset(String date, String dateFormat, int time_field, int off_set) {
        Date dt = null;
        String dateString = null;
        try {
            Calendar defaultCal = new GregorianCalendar();
            SimpleDateFormat bartDateFormat = new SimpleDateFormat(dateFormat);
            // The same pattern both parses the input and formats the result. Only ParseException
            // is caught, so any other exception from parsing or formatting reaches the caller.
            dt = bartDateFormat.parse(date);
            // set given time for the calendar
            defaultCal.setTime(dt);
            // offset the given field
            defaultCal.add(time_field, off_set);
            dateString = bartDateFormat.format(defaultCal.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dateString;
    }

    /**
     * Same as the String overload, but it starts from a Date and catches every exception,
     * returning null on failure.
     */
    public static String getStringByOffset(Date date, String dateFormat, int time_field, int off_set) {
        String dateString = null;
        try {
            Calendar defaultCal = new GregorianCalendar();
            SimpleDateFormat format = new SimpleDateFormat(dateFormat);
            defaultCal.setTime(date);
            // offset the given field
            defaultCal.add(time_field, off_set);
            dateString = format.format(defaultCal.getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dateString;
    }

    /**
     * Counts calendar days between the two instants in the default time zone, ignoring time of
     * day; positive means dateMillis lies on an earlier day. Example in one year: day 100 against
     * day 98 gives 2. Across a year boundary: today is day 3 and the other date is day 360 of the
     * previous, non-leap year, so 3 - 360 + 365 = 8.
     */
    public static int getOffectDay(long currentTimeMillis, long dateMillis) {
        Calendar calToday = Calendar.getInstance();
        calToday.setTimeInMillis(currentTimeMillis);

        Calendar calDay = Calendar.getInstance();
        calDay.setTimeInMillis(dateMillis);

        int yearT = calToday.get(Calendar.YEAR);
        int yearC = calDay.get(Calendar.YEAR);

        int todayInYear = calToday.get(Calendar.DAY_OF_YEAR);
        int yearInHD = calDay.get(Calendar.DAY_OF_YEAR);

        int offset = 0;
        if (yearT - yearC > 0) {
            // The length of every year from calDay's year up to the year before today's bridges the
            // year boundaries, so leap-year lengths matter here.
            offset = todayInYear - yearInHD;
            for (int y = yearC; y < yearT; y++) {
                offset += isLeapYear(y) ? 366 : 365;
            }
        } else if (yearT - yearC < 0) {
            offset = todayInYear - yearInHD - calToday.getActualMaximum(Calendar.DAY_OF_YEAR);
        } else {
            // Same year: the difference of day-of-year numbers is the day gap, which can be
            // negative for a later date.
            offset = todayInYear - yearInHD;
        }
        return offset;
    }

    /**
     * Gap in whole clock hours built on the day gap, not elapsed time. Example: one day apart, now
     * at hour 2, the other at hour 23, gives 1 * 24 + 2 - 23 = 3.
     */
    public static int getOffectHour(long currentTimeMillis, long dateMillis) {
        Calendar calToday = Calendar.getInstance();
        calToday.setTimeInMillis(currentTimeMillis);

        Calendar calDay = Calendar.getInstance();
        calDay.setTimeInMillis(dateMillis);

        int cur_hour = calToday.get(Calendar.HOUR_OF_DAY);
        int hisHour = calDay.get(Calendar.HOUR_OF_DAY);

        int offet_day = getOffectDay(currentTimeMillis, dateMillis);
        int offset = offet_day * 24 + cur_hour - hisHour;
        return offset;
    }

    /**
     * Builds on getOffectHour the same way: hours times 60 plus the minute-of-hour difference.
     * Example: 0 hours with minutes 30 and 5 gives 25.
     */
    public static int getOffectMinutes(long currentTimeMillis, long dateMillis) {
        Calendar calToday = Calendar.getInstance();
        calToday.setTimeInMillis(currentTimeMillis);

        Calendar calDay = Calendar.getInstance();
        calDay.setTimeInMillis(dateMillis);

        int cur_mins = calToday.get(Calendar.MINUTE);
        int hisMins = calDay.get(Calendar.MINUTE);

        int offet_hour = getOffectHour(currentTimeMillis, dateMillis);
        int offset = offet_hour * 60 + cur_mins - hisMins;
        return offset;
    }


    /**
     * Moves today to the target weekday of a week that runs Monday to Sunday; firstOrLast is a
     * Calendar day constant, and only MONDAY and SUNDAY are passed here.
     */
    private static String getDayOfWeek(String dateFormat, int firstOrLast) {
        Calendar defaultCal = null;
        SimpleDateFormat bartDateFormat = null;
        String dateString = null;
        try {
            defaultCal = new GregorianCalendar();
            bartDateFormat = new SimpleDateFormat(dateFormat);
            int day_of_week = defaultCal.get(Calendar.DAY_OF_WEEK);
            //如果当天就是目标日不用偏移了，直接输出时间，否则进行相应的某周第一天或者最后一天的时间偏移量
            if (day_of_week == firstOrLast) {
                dateString = bartDateFormat.format(defaultCal.getTime());
            } else {
                // Calendar numbers SUNDAY as 1 and MONDAY as 2, so the raw difference has to be
                // adjusted to stay within the Monday-start week.
                int off_set = firstOrLast - day_of_week;

                // Sunday is the week's end, so it is always reached forwards. Example: on a
                // Wednesday (4) the offset is 1 - 4 = -3, which becomes 7 - 3 = 4 days ahead.
                if (firstOrLast == Calendar.SUNDAY) {
                    off_set = 7 - Math.abs(off_set);
                } else if (off_set > 0) {
                    // For Monday, a positive offset happens only when today is Sunday (2 - 1 = 1);
                    // subtracting 7 gives -6, the Monday that began this week rather than the next
                    // one.
                    off_set -= 7;
                }
                defaultCal.add(Calendar.DATE, off_set);
                dateString = bartDateFormat.format(defaultCal.getTime());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dateString;
    }

    /**
     * 获取当前日历的一周的第一天时间
     *
     * @param dateFormat
     * @return
     */
    public static String getFirstDayOfWeek(String dateFormat) {
        return getDayOfWeek(dateFormat, Calendar.MONDAY);
    }

    /**
     * 获取当前日历的一周的最后一天时间
     *
     * @param dateFormat
     * @return
     */
    public static String getLastDayOfWeek(String dateFormat) {
        return getDayOfWeek(dateFormat, Calendar.SUNDAY);
    }

    /**
     * 获取当前日历的一个月的第一天
     *
     * @return
     */
    public static String getFirstDayOfMonth(String dateFormat) {
        // Keeps the current time of day and changes only the day of month.
        Calendar defaultCal = null;
        SimpleDateFormat bartDateFormat = null;
        String dateString = null;
        try {
            defaultCal = new GregorianCalendar();

            bartDateFormat = new SimpleDateFormat(dateFormat);
            // Day 1 is valid in every month, so the date never overflows.
            defaultCal.set(Calendar.DAY_OF_MONTH, 1);
            dateString = bartDateFormat.format(defaultCal.getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dateString;
    }

    /**
     * 获取当前日历的一个月的最后一天
     *
     * @return
     */
    public static String getLastDayOfMonth(String dateFormat) {
        Calendar defaultCal = null;
        SimpleDateFormat bartDateFormat = null;
        String dateString = null;
        try {
            defaultCal = new GregorianCalendar();

            bartDateFormat = new SimpleDateFormat(dateFormat);
            // roll changes the day without carrying into the month, so rolling day 1 back by one
            // wraps to the month's last day, for example 31 in a 31-day month or 28 or 29 in
            // February.
            defaultCal.set(Calendar.DAY_OF_MONTH, 1);
            defaultCal.roll(Calendar.DAY_OF_MONTH, -1);
            dateString = bartDateFormat.format(defaultCal.getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dateString;
    }

    /**
     * 返回某天的开始时间 00:00:00
     *
     * @return
     */
    public static long getFirstTimeOfTheDay(String dateYMD) {
        // dateYMD must be yyyy-MM-dd. A parse failure leaves date null; the resulting exception is
        // swallowed and -1 is returned.
        long result = -1l;
        try {
            Date date = getDateByFormat(dateYMD + " 00:00:00", dateFormatYMDHMS);
            result = date.getTime();
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * 返回某天的最后一刻时间 24:00:00
     * 如果需要显示为 次日凌晨00:00:00 ，可直接用上面的开始时间的毫秒数+一天的毫秒数
     * return firstTime+DAY_MILLIS;
     *
     * @return
     */
    public static long getLastTimeOfTheDay(String dateYMD) {
        long result = -1l;
        try {
            // The lenient parser accepts hour 24 and carries it into the next day, so this yields
            // the next day's 00:00:00 in milliseconds, one day after getFirstTimeOfTheDay.
            Date date = getDateByFormat(dateYMD + " 24:00:00", dateFormatYMDHMS);
            result = date.getTime();
        } catch (Exception e) {
        }
        return result;
    }


    /**
     * 返回今天的开始时间 00:00:00
     *
     * @return
     */
    public static long getFirstTimeOfDay() {
        // Formats today as yyyy-MM-dd, appends midnight and parses it back, so the result is local
        // midnight in the default time zone; it returns -1 if anything fails.
        long result = -1l;
        try {
            //使用时间字符串获取时间
            String current_date = getCurrentDate(EaseDateUtil.dateFormatYMD);
            Date date = EaseDateUtil.getDateByFormat(current_date + " 00:00:00", EaseDateUtil.dateFormatYMDHMS);
            result = date.getTime();
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * 返回今天的最后一刻时间 24:00:00
     * 如果需要显示为 次日凌晨00:00:00 ，可直接用上面的开始时间的毫秒数+一天的毫秒数
     *
     * @return
     */
    public static long getLastTimeOfDay() {
        // Hour 24 rolls over to the next day's midnight under lenient parsing, exactly one day
        // after getFirstTimeOfDay.
        long result = -1l;
        try {
            String yyyMMdd = getCurrentDate(dateFormatYMD);
            Date date = getDateByFormat(yyyMMdd + " 24:00:00", dateFormatYMDHMS);
            result = date.getTime();
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * 转化毫秒数成时间字符串
     */
    public static String formatTime(long times) {
        // Milliseconds to yyyy-MM-dd HH:mm:ss; only the Date instant reaches the formatter.
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        calendar.setTimeInMillis(times);
        SimpleDateFormat format = new SimpleDateFormat(dateFormatYMDHMS);
        return format.format(calendar.getTime());
    }

    /**
     * 格式化特殊的秒数为时间描述
     * <P>当天显示 小时分钟
     * <p>昨天显示 "昨天 小时分钟"
     * <p>前天显示 "前天 小时分钟"
     * <p>其它日期显示 "月日 小时分钟"
     *
     * @param unixTimestamp 秒（UNIX标准时间戳格式）
     * @return 返回特殊格式化后的描述日期，格式为 时间描述
     */
    public static String formatSpecialSecond(String unixTimestamp) {
        // parse2Long returns Long.MIN_VALUE when the text is not a number, so non-numeric, zero
        // and negative input all come back unchanged. Example: "60" becomes 60000 ms before it is
        // labelled.
        long seconds = parse2Long(unixTimestamp);
        return seconds > 0 ? formatSpecialMills(seconds * 1000) : unixTimestamp;
    }

    /**
     * 格式化特殊的毫秒数为时间描述
     * <P>当天显示 小时分钟
     * <p>昨天显示 "昨天 小时分钟"
     * <p>前天显示 "前天 小时分钟"
     * <p>其它日期显示 "月日 小时分钟"
     *
     * @param times 毫秒（UNIX标准时间戳格式）
     * @return 返回特殊格式化后的描述日期，格式为 时间描述
     */
    public static String formatSpecialMills(long times) {
        String prefix = "";
        String _date_format = dateFormatHM;

        // A day offset of 0, 1 or 2 keeps the HH:mm pattern with no prefix, "昨天 " or "前天 "; every
        // other offset, including negative ones for future days, uses MM-dd HH:mm with no prefix.
        int date_index = getOffectDay(System.currentTimeMillis(), times);

        if (date_index == 0) { //当天
            prefix = "";
            _date_format = dateFormatHM;
        } else if (date_index == 1) { //昨天
            prefix = "昨天 ";
            _date_format = dateFormatHM;
        } else if (date_index == 2) {//前天
            prefix = "前天 ";
            _date_format = dateFormatHM;
        } else {//其它
            _date_format = dateFormatMDHM;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        calendar.setTimeInMillis(times);
        SimpleDateFormat format = new SimpleDateFormat(_date_format);

        return prefix + format.format(calendar.getTime());
    }

    /**
     * 格式化时间显示样式，已知单位为秒
     * <p>根据时间离当前的时长，显示为 XX秒前（小于60秒）、XX分钟前（小于1小时）、XX小时前（小于24小时）、
     * 如果时间超过24小时，显示为 XX天前
     *
     * @param times 秒（UNIX时间戳格式）
     * @return 格式化后时间字符串
     */
    public static String format2BeforeTime(String times) {
        // The argument is in seconds. Non-numeric text parses to Long.MIN_VALUE, fails the check
        // below and is returned unchanged.
        String date_format = times;
        long time = parse2Long(times);
        if (time >= 0) {
            long currentMills = System.currentTimeMillis();
            long second = currentMills / 1000;
            long created_second = time;
            long temp = second - created_second;

            // A timestamp at or after the current second reads as "刚刚".
            if (temp <= 0) {
                date_format = "刚刚";
            } else {
                // Thresholds are in seconds, with integer division. Example: a gap of 7300 seconds
                // is at least 3600 and below 86400, so 7300 / 3600 = 2 gives "2小时前".
                if (temp < 60) {
                    date_format = temp + "秒前";
                } else if (temp < 3600) {
                    date_format = temp / 60 + "分钟前";
                } else if (temp < 86400) {
                    date_format = temp / 3600 + "小时前";
                } else {
                    // From 24 hours up, the label counts calendar days, not 24-hour blocks, so the
                    // timestamp is converted back to milliseconds for getOffectDay.
                    int off_day = getOffectDay(currentMills, time * 1000);
                    date_format = off_day + "天前";
                }
            }
        }
        return date_format;
    }


    /**
     * 格式化时间字符串成 YYYY-MM-DD HH:MM:SS 格式
     *
     * @param times 毫秒 （UNIX时间戳格式）
     * @return 返回 YYYY-MM-DD HH:MM:SS 格式时间字符串
     * @see {@link EaseDateUtil#formatTime(String, String)}
     */
    public static String formatTime(String times) {
        return formatTime(times, dateFormatYMDHMS);
    }

    /**
     * 以指定格式输出时间字符串
     *
     * @param times  毫秒 （UNIX时间戳格式）
     * @param format 输出的时间格式
     * @return 返回配置的格式化的时间字符串
     * @see {@link EaseDateUtil#formatTime(long, String)}
     */
    public static String formatTime(String times, String format) {
        // The string is read as milliseconds; unless it parses to a positive number, it is
        // returned as given.
        String result_times = times;
        long mTimes = parse2Long(times);
        if (parse2Long(times) > 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            calendar.setTimeZone(TimeZone.getTimeZone("GMT+8"));
            calendar.setTimeInMillis(mTimes);
            SimpleDateFormat df = new SimpleDateFormat(format);
            result_times = df.format(calendar.getTime());
        }
        return result_times;
    }

    /**
     * 以指定格式格式化时间
     *
     * @param times  毫秒（UNIX时间戳格式）
     * @param format 输出的时间格式
     * @return 返回配置的格式化的时间字符串
     */
    public static String formatTime(long times, String format) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        calendar.setTimeInMillis(times);
        SimpleDateFormat df = new SimpleDateFormat(format);
        return df.format(calendar.getTime());
    }

    /**
     * 判断是不是闰年
     * <p>四年一闰，百年不闰，四百年又闰
     *
     * @param year 年份
     * @return 闰年true，否则false
     */
    public static boolean isLeapYear(int year) {
        // Divisible by 4 and not by 100, or divisible by 400. Example: 100 is not a leap year, 400
        // is.
        return (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
    }

    /**
     * 根据时间显示时间描述，具体描述如下
     * <p>时间差小于1天，时间差为今天显示为 "今天 HH:mm"
     * <p>时间差小于1小时，显示 XX分钟前
     * <p>时间差小于1分钟，显示刚刚
     * <p>其它按传入的格式显示
     *
     * @param targetDate 传过来的日期
     * @param dateFormat 格式
     * @return 时间格式化字符串
     */
    public static String formatDateStr2Desc(String targetDate, String dateFormat) {
        // targetDate must be in yyyy-MM-dd HH:mm:ss. If parsing fails, the exception is swallowed
        // and the input string is returned unchanged.
        String result = targetDate;
        DateFormat df = new SimpleDateFormat(EaseDateUtil.dateFormatYMDHMS);
        Calendar mCalendar = Calendar.getInstance();
        Calendar tCalendar = Calendar.getInstance();
        try {
            tCalendar.setTime(df.parse(targetDate));
            mCalendar.setTime(new Date());
            int d = getOffectDay(mCalendar.getTimeInMillis(), tCalendar.getTimeInMillis());
            // Any other calendar day, earlier or later, is reformatted with dateFormat.
            if (d != 0) {
                result = getStringByFormat(result, dateFormat);
            } else {
                // A positive clock-hour gap on the same day gives "今天HH:mm". Example: target 13:50
                // and now 14:05 gives h = 1, so the label is "今天13:50" even though only 15 minutes
                // have passed.
                int h = getOffectHour(mCalendar.getTimeInMillis(), tCalendar.getTimeInMillis());
                if (h > 0) {
                    //小时差大于0，认为是在当天
                    result = "今天" + getStringByFormat(targetDate, EaseDateUtil.dateFormatHM);
                } else if (h < 0) {
                    //如果小时差小于0，那么就不是同一天了
                    result = getStringByFormat(result, dateFormat);
                } else if (h == 0) {
                    // Within the same clock hour, the minute gap decides the label. Example:
                    // target 14:05 and now 14:30 gives "25分钟前"; a later target is reformatted, and
                    // an equal minute gives "刚刚".
                    int m = getOffectMinutes(mCalendar.getTimeInMillis(), tCalendar.getTimeInMillis());
                    if (m > 0) {
                        result = m + "分钟前";
                    } else if (m < 0) {
                        //分钟差小于0，时间在当前之后
                        result = getStringByFormat(result, dateFormat);
                    } else {
                        result = "刚刚";
                    }
                }
            }
        } catch (Exception e) {
        }
        return result;
    }



    /**
     * Seconds overload that defaults to the dash pattern for older dates.
     */
    public static String formatMsgTimeSeconds(long secondTime) {
        return formatMsgTimeSeconds(secondTime, false);
    }

    /**
     * 基于当前时间显示秒数据成聊天记录时间格式
     * <p>今天显示 "HH:mm"
     * <p>时间差3天内显示，昨天，前天
     * <p>其它显示 "yyyy-MM-dd HH:mm" 或 "yyyy/MM/dd HH:mm"
     *
     * @param secondTime 秒（UNIX标准时间戳格为） {@link java.lang.System#currentTimeMillis()}
     * @param showSlash  时间格式是否为/
     * @return 显示某个时间戳的聊天记录时间格式 格式为 yyyy-MM-dd HH:mm 或 yyyy/MM/dd HH:mm
     * @see {@link EaseDateUtil#formatMsgTimeMillis(long, boolean)}
     */
    public static String formatMsgTimeSeconds(long secondTime, boolean showSlash) {
        // Seconds are scaled to milliseconds; the multiplication is done in long arithmetic.
        return formatMsgTimeMillis(secondTime * 1000, showSlash);
    }

    /**
     * Milliseconds overload that defaults to the slash pattern, unlike the seconds overload.
     */
    public static String formatMsgTimeMillis(long mTime) {
        return formatMsgTimeMillis(mTime, true);
    }

    /**
     * 基于当前时间显示毫秒数据成聊天记录时间格式
     * <p>今天显示 "HH:mm"
     * <p>时间差3天内显示，昨天、前天
     * <p>其它显示 "yyyy-MM-dd HH:mm" 或 "yyyy/MM/dd HH:mm"
     *
     * @param mTime     毫秒 （UNIX标准时间戳格为） {@link java.lang.System#currentTimeMillis()}
     * @param showSlash 时间格式是否为/
     * @return 显示某个时间戳的聊天记录时间格式
     * @see {@link EaseDateUtil#formatMsgTimeSeconds(long, boolean)}
     */
    public static String formatMsgTimeMillis(long mTime, boolean showSlash) {
        long currentMills = System.currentTimeMillis();
        // Day offset 0 gives HH:mm, 1 and 2 prefix "昨天" or "前天" with no space, and anything else,
        // including future days, gives the full date and time.
        int temp_time_oset = getOffectDay(currentMills, mTime);
        String result = "";
        if (temp_time_oset == 0) {//今天
            result = formatTime(mTime, dateFormatHM);
        } else {
            if (temp_time_oset == 1 || temp_time_oset == 2) {//偏移量为 1 ：昨天，为 2 ：前天

                result = (temp_time_oset == 1) ? "昨天" : "前天";
                result += formatTime(mTime, dateFormatHM);
            } else {
                String format = showSlash ? dateFormatDMYHM : dateFormatYMDHM;
                result = formatTime(mTime, format);
            }
        }
        return result;
    }

    /**
     * 基于某个时间显示为文字描述的星期
     *
     * @param mTime 某个时间戳
     * @return 文字描述的星期 hh:mm
     */
    public static String format2WeekTime(long mTime) {
        // Sunday is the default and "错误" the error text; the catch below returns "错误" only if
        // building the Date or setting the calendar throws.
        String weekDay = "星期日";
        Calendar cal = new GregorianCalendar();
        String sec = "错误";
        try {
            Date date = new Date(mTime);
            cal.setTime(date);
        } catch (Exception e) {
            return sec;
        }

        // DAY_OF_WEEK runs from SUNDAY = 1 to SATURDAY = 7, so subtracting 1 maps Sunday to case 0
        // and Saturday to case 6.
        int day_of_week = cal.get(Calendar.DAY_OF_WEEK) - 1;
        switch (day_of_week) {
            case 0:
                weekDay = "星期日";
                break;
            case 1:
                weekDay = "星期一";
                break;
            case 2:
                weekDay = "星期二";
                break;
            case 3:
                weekDay = "星期三";
                break;
            case 4:
                weekDay = "星期四";
                break;
            case 5:
                weekDay = "星期五";
                break;
            case 6:
                weekDay = "星期六";
                break;
        }

        sec = weekDay + " " + formatTime(mTime, dateFormatHM);
        return sec;
    }

    /**
     * 获取日期对应的星期几的中文描述
     */
    public static String getWeekNumber(String date, String dateFormat) {
        // Returns only the weekday name with no time, or "错误" when date does not match dateFormat.
        String weekDay = "星期日";
        String sec = "错误";
        Calendar cal = null;
        DateFormat bartDateFormat = new SimpleDateFormat(dateFormat);
        try {
            cal = new GregorianCalendar();
            cal.setTime(bartDateFormat.parse(date));
        } catch (Exception e) {//ParseException
            return sec;
        }

        int day_of_week = cal.get(Calendar.DAY_OF_WEEK) - 1;
        switch (day_of_week) {
            case 0:
                weekDay = "星期日";
                break;
            case 1:
                weekDay = "星期一";
                break;
            case 2:
                weekDay = "星期二";
                break;
            case 3:
                weekDay = "星期三";
                break;
            case 4:
                weekDay = "星期四";
                break;
            case 5:
                weekDay = "星期五";
                break;
            case 6:
                weekDay = "星期六";
                break;
        }

        return weekDay;
    }

    /**
     * 中午12点之前为上午，12点开始为下午
     *
     * @param date       String 要判断是上午还是下午的日期
     * @param dateFormat String 日期格式化
     * @return 返回是上午还是下午 （AM (ante meridiem)，是拉丁文的"上午"的缩写）
     */
    public static String getTimeQuantum(String date, String dateFormat) {
        // dt is null when the date does not match dateFormat, so the getHours call then throws to
        // the caller.
        String	datePeriod = AM;
        Date	dt = getDateByFormat(date, dateFormat);
        int timeOfDay = dt.getHours();
        if (timeOfDay >= 12)
            datePeriod = PM;
        return datePeriod;
    }

    /**
     * 格式化毫秒时间成XX分XX秒
     *
     * @param millis
     * @return
     */
    public static String getTimeDescription(long millis) {
        String format = "";
        // Values up to and including 1000 are shown in milliseconds, so exactly 1000 gives
        // "1000毫秒".
        if (millis > 1000) {
            //显示秒
            if (((millis / 1000) / 60) > 1) {
                //显示分秒
                format = ((millis / 1000) / 60) + "分" + (((millis / 1000)) % 60) + "秒";
            } else {
                format = (millis / 1000) + "秒";
            }
        } else {
            format = millis + "毫秒";
        }

        return format;
    }


    /**
     * 转化为整点分钟
     *
     * @return
     */
    public static String convert2Hour(int totalMinute) {
        // Whole minutes become a zero-padded hours:minutes string. Example: 125 gives "02:05";
        // 1500 gives "25:00", because hours are not wrapped at 24.
        int hour_int = totalMinute / 60;
        int minute_int = totalMinute % 60;
        String hour = hour_int + "";
        String min = minute_int + "";
        // Only a single character is padded, so a negative value such as -5 stays as "-5".
        if (hour.length() == 1) {
            hour = "0" + hour;
        }
        if (min.length() == 1) {
            min = "0" + min;
        }
        return hour + ":" + min;
    }

    /**
     * 转化为分钟
     */
    public static int convert2Minute(String HHmm) {
        int minute = 0;
        // Inverse of convert2Hour: "02:05" gives 2 * 60 + 5 = 125. Text without ':' has no second
        // element, so indexing it throws; a part that does not parse becomes Integer.MIN_VALUE.
        String[] temp_arr = HHmm.split(":");
        int hour = parse2Integer(temp_arr[0]);
        hour = hour * 60;
        int min = parse2Integer(temp_arr[1]);
        minute = hour + min;
        return minute;
    }

    public static double parse2Double(String dou) {
        // NEGATIVE_INFINITY marks a failed parse, including null input; the same sentinel idea
        // holds for parse2Long and parse2Integer below.
        double result = Double.NEGATIVE_INFINITY;
        try {
            result = Double.valueOf(dou);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static long parse2Long(String lon) {
        // Long.MIN_VALUE marks failure, so callers in this class treat any result not above zero,
        // or below zero, as "not a timestamp".
        long result = Long.MIN_VALUE;
        try {
            result = Long.valueOf(lon);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static int parse2Integer(String in) {
        int result = Integer.MIN_VALUE;
        try {
            result = Integer.valueOf(in);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Prints one sample conversion of a yyyy-MM-dd HH:mm:ss string to standard output.
     */
    public static void main(String[] args) {
        System.out.println(formatDateStr2Desc("2012-3-2 12:2:20", "MM月dd日  HH:mm"));
    }

    /**
     * 格式化接口返回的时间数据成活动的时间格式
     * <P>显示格式为：MM/DD（默认周日）HH:mm
     *
     * @param mills
     * @return
     */
    public static String formatCommunityActDateTime(long mills, boolean showTime) {
        String result = "";
        // A non-positive timestamp returns the empty string.
        if (mills <= 0) {

        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            calendar.setTimeZone(TimeZone.getTimeZone("GMT+8"));
            calendar.setTimeInMillis(mills);
            String date = new SimpleDateFormat(dateFormatMD).format(calendar.getTime());
            String week = "周日";
            // Same DAY_OF_WEEK minus 1 mapping as format2WeekTime, with the short 周 names.
            int weekOffset = calendar.get(Calendar.DAY_OF_WEEK) - 1;

            switch (weekOffset) {
                case 0:
                    week = "周日";
                    break;
                case 1:
                    week = "周一";
                    break;
                case 2:
                    week = "周二";
                    break;
                case 3:
                    week = "周三";
                    break;
                case 4:
                    week = "周四";
                    break;
                case 5:
                    week = "周五";
                    break;
                case 6:
                    week = "周六";
                    break;
            }
            // Result shape is MM/dd（周X） followed by HH:mm only when showTime is true, with no
            // space between the parts.
            result = date + "（" + week + "）" + ((showTime) ? new SimpleDateFormat(dateFormatHM).format(calendar.getTime()) : "");
        }
        return result;
    }

}
