/*
 * Maps alarm type ids to a name string and an icon through one table. Lookups scan the table, and
 * ids not in it fall back to the "other" resources. Two helpers turn second timestamps into date
 * and time text in the device's time zone.
 */
package com.quavivio.app.util;

import com.quavivio.app.all.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The alarm types the app knows by their own icon and name ("standard" types); every other type
 * the server reports is shown as "other". Alarm times are in seconds.
 */
public class AlarmFormatter {
    public static final int TYPE_SOS = 1;
    public static final int TYPE_POWER_OFF = 2;
    public static final int TYPE_VIBRATION = 3;
    public static final int TYPE_FENCE_IN = 4;
    public static final int TYPE_OVERSPEED = 5;
    public static final int TYPE_FENCE_OUT = 6;
    public static final int TYPE_MOVE = 7;
    public static final int TYPE_LOW_BATTERY = 8;
    public static final int TYPE_AREA_FENCE = 9;
    /** The id the "other" row goes by. */
    public static final int TYPE_OTHER = -1;

    /** Each standard type: id, name, icon. */
    private static final int[][] STANDARD = {
            {TYPE_SOS, R.string.alarm_sos, R.drawable.alarm_type_sos},
            {TYPE_POWER_OFF, R.string.alarm_power_off, R.drawable.alarm_type_power_off},
            {TYPE_VIBRATION, R.string.alarm_vibration, R.drawable.alarm_type_vibration},
            {TYPE_FENCE_IN, R.string.alarm_geofencein, R.drawable.alarm_type_fence_in},
            {TYPE_OVERSPEED, R.string.alarm_overspeed, R.drawable.alarm_type_overspeed},
            {TYPE_FENCE_OUT, R.string.alarm_geofence, R.drawable.alarm_type_fence_out},
            {TYPE_MOVE, R.string.alarm_move, R.drawable.alarm_type_move},
            {TYPE_LOW_BATTERY, R.string.alarm_low_battery, R.drawable.alarm_type_low_battery},
            {TYPE_AREA_FENCE, R.string.alarm_geoareafence, R.drawable.alarm_type_area_fence},
    };

    public static boolean isStandardType(int typeId) {
        return row(typeId) != null;
    }

    /** The standard type ids, in the order the settings list them. */
    public static int[] standardTypes() {
        int[] ids = new int[STANDARD.length];
        for (int i = 0; i < ids.length; i++) {
            // Takes column 0 of each row, giving 1 through 9 in table order.
            ids[i] = STANDARD[i][0];
        }
        return ids;
    }

    /** The name of a standard type; the "other" name for any other id. */
    public static int getAlarmTypeName(int typeId) {
        int[] row = row(typeId);
        // Example: an unknown id such as 12 finds no row and gets alarm_type_other_title.
        return row == null ? R.string.alarm_type_other_title : row[1];
    }

    public static int getAlarmTypeIcon(int typeId) {
        int[] row = row(typeId);
        return row == null ? R.drawable.alarm_type_other : row[2];
    }

    /** "2024-05-01" of a time in seconds. */
    public static String formatDate(long seconds) {
        // A new formatter per call, because SimpleDateFormat keeps state and is not thread-safe.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(seconds * 1000L));
    }

    /** "08:30:05" of a time in seconds. */
    public static String formatHour(long seconds) {
        return new SimpleDateFormat("HH:mm:ss", Locale.CHINA).format(new Date(seconds * 1000L));
    }

    private static int[] row(int typeId) {
        // Linear scan of nine rows; the first row whose id matches wins.
        for (int[] row : STANDARD) {
            if (row[0] == typeId) {
                return row;
            }
        }
        return null;
    }
}
