package com.quavivio.app.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.quavivio.app.all.appWidget.MultiprocessSharedPreferences;

import java.util.Locale;

/**
 * User settings shared with the widget's process: the map engine (1 AMap, 2 Tencent, 3 Google,
 * anything else Baidu) and the refresh interval.
 */
public class AppSettings {
    /** Name of the chosen map's coordinate system, sent with position requests. */
    public static String mapType = "AMAP";
    /** The locale the app shows; set from the device's configuration at start. */
    public static Locale locale = Locale.getDefault();
    /** That locale as text ("zh_CN"): QQ login and registration are offered for "zh" only. */
    public static String language = locale.toString();

    private static AppSettings instance;
    private final SharedPreferences prefs;

    private AppSettings(Context context) {
        prefs = MultiprocessSharedPreferences.getSharedPreferences(context, "multi_process_property_file",
                Context.MODE_PRIVATE);
    }

    public static synchronized AppSettings getInstance(Context context) {
        if (instance == null) {
            instance = new AppSettings(context.getApplicationContext());
        }
        mapType = mapName(instance.getMapType());
        return instance;
    }

    public int getMapType() {
        try {
            return Integer.parseInt(prefs.getString("key_list_preference_map", "1"));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    public void setMapType(int type) {
        prefs.edit().putString("key_list_preference_map", String.valueOf(type)).commit();
        mapType = mapName(type);
    }

    /** Seconds between two state refreshes. */
    public int getRefreshInterval() {
        try {
            return Integer.parseInt(prefs.getString("key_list_preference_refresh", "15"));
        } catch (NumberFormatException e) {
            return 15;
        }
    }

    private static String mapName(int type) {
        switch (type) {
            case 1:
                return "AMAP";
            case 2:
                return "TENCENT";
            case 3:
                return "GOOGLE";
            default:
                return "BAIDU";
        }
    }
}
