/*
 * Holds a static on/off flag for data collection and two string helpers for timing tags.
 */
package net.garroria.im.analytics;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Date;

public class GMCollector {
    static boolean collectorEnabled = false;
    
    public void enableCollector(boolean enabled) {
        collectorEnabled = enabled;
    }
    
    @SuppressLint("SimpleDateFormat")
    public static String timeToString(long time) {
        Date date = new Date(time);
        // The pattern has no hour field, so for an hour or more only the minutes, seconds and
        // milliseconds of the Date appear.
        String str = "mm:ss:SSS";
        SimpleDateFormat dateFormat = new SimpleDateFormat(str);
        return dateFormat.format(date);
    }
    
    public static String getTagPrefix(String prefix) {
        return "[" + prefix + "]";
    }
}
