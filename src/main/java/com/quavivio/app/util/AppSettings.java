/*
 * Wraps one preference file that the app and its widget process share, with a single instance
 * built on the application context. Numbers are stored as strings and read back with a default
 * whenever the text is missing or unparsable. Map type decides two things: the static mapType name
 * that position requests send, and which screen open() starts. getInstance and setMapType keep
 * that name in step with the stored choice. The POI keywords carry a changed flag that the
 * settings screen raises and the monitor clears.
 */
package com.quavivio.app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.quavivio.app.all.R;
import com.quavivio.app.all.activity.AMapHistoryActivity;
import com.quavivio.app.all.activity.AMapTrackActivity;
import com.quavivio.app.all.activity.BHistoryActivity;
import com.quavivio.app.all.activity.BMapTrackActivity;
import com.quavivio.app.all.activity.GTrackActivity;
import com.quavivio.app.all.activity.THistoryActivity;
import com.quavivio.app.all.activity.TMapTrackActivity;
import com.quavivio.app.all.appWidget.MultiprocessSharedPreferences;
import com.quavivio.app.all.bean.Device;
import com.quavivio.app.all.ui.history.GHistoryActivity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import java.util.Locale;

/**
 * User settings shared with the widget's process: the map engine (1 AMap, 2 Tencent, 3 Google,
 * anything else Baidu) and the refresh interval.
 */
public class AppSettings {
    /** Name of the chosen map's coordinate system, sent with position requests. */
    public static String mapType = "AMAP";
    /** Where requests come from, for the server's statistics: this Android app. */
    public static final String REQUEST_SOURCE = "android";
    /** The locale the app shows; set from the device's configuration at start. */
    public static Locale locale = Locale.getDefault();
    /** That locale as text ("zh_CN"): QQ login and registration are offered for "zh" only. */
    public static String language = locale.toString();

    private static AppSettings instance;
    private final SharedPreferences prefs;

    private AppSettings(Context context) {
        // The multi-process preferences let the widget's process read and write the same values.
        prefs = MultiprocessSharedPreferences.getSharedPreferences(context, "multi_process_property_file",
                Context.MODE_PRIVATE);
    }

    public static synchronized AppSettings getInstance(Context context) {
        if (instance == null) {
            // Built on the application context, so the singleton never holds on to a screen.
            instance = new AppSettings(context.getApplicationContext());
        }
        // Runs on every call, not just the first, so mapType follows a map choice stored from
        // another process.
        mapType = mapName(instance.getMapType());
        return instance;
    }

    public int getMapType() {
        try {
            // Stored as text. A missing value means 1, and text that is not a number also falls
            // back to 1.
            return Integer.parseInt(prefs.getString("key_list_preference_map", "1"));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    public void setMapType(int type) {
        // commit writes before returning, so a getMapType right after sees the new type.
        prefs.edit().putString("key_list_preference_map", String.valueOf(type)).commit();
        mapType = mapName(type);
    }

    /** Seconds between two state refreshes. */
    public int getRefreshInterval() {
        try {
            // Defaults to 15 seconds when the value is missing or unparsable.
            return Integer.parseInt(prefs.getString("key_list_preference_refresh", "15"));
        } catch (NumberFormatException e) {
            return 15;
        }
    }

    /** Seconds between two state requests of the track screen; 0 or less stops them. */
    public int getMonitorInterval() {
        try {
            // Defaults to 10 seconds when the value is missing or unparsable.
            return Integer.parseInt(prefs.getString("key_list_preference_monitor_interval", "10"));
        } catch (NumberFormatException e) {
            return 10;
        }
    }

    public void setMonitorInterval(int seconds) {
        prefs.edit().putString("key_list_preference_monitor_interval", String.valueOf(seconds)).commit();
    }

    /** Show how long the ACC has been on or off. */
    public boolean isShowAccTime() {
        return prefs.getBoolean("key_acc_time", true);
    }

    /** Mark places of the POI keywords on the track map. */
    public boolean isPoiSearchEnabled() {
        return prefs.getBoolean("key_poi_search", true);
    }

    public Set<String> getPoiKeywords() {
        // With no stored set, the two built-in keywords are returned.
        return prefs.getStringSet("key_poi_keywords", new HashSet<String>(Arrays.asList("加油站", "停车场")));
    }

    /** The map engine's name, as "高德". */
    public String getMapName() {
        // Uses the same fallback as mapName: any type other than 1, 2 or 3 shows the last name.
        switch (getMapType()) {
            case 1:
                return "高德";
            case 2:
                return "腾讯";
            case 3:
                return "谷歌";
            default:
                return "百度";
        }
    }

    public int getNavMapIcon() {
        return R.drawable.nav_map;
    }

    public int getNavMapSelectedIcon() {
        return R.drawable.nav_map_selected;
    }

    public int getNavigationIcon() {
        return R.drawable.nav_navigation;
    }

    public int getPanoramaIcon() {
        return R.drawable.nav_panorama;
    }

    /** The "go to the car" button. */
    public int getNavLeftIcon() {
        return R.drawable.nav_car_location;
    }

    /** The "go to me" button. */
    public int getNavRightIcon() {
        return R.drawable.nav_my_location;
    }

    public int getSignalOnIcon() {
        return R.drawable.nav_signal_on;
    }

    public int getSignalOffIcon() {
        return R.drawable.nav_signal_off;
    }

    /** Opens the live track screen of the chosen map engine for the device. */
    public void openHistoryTrace(Activity activity, Device device) {
        // Index 0 is the fallback screen; indexes 1 to 3 are the screens of map types 1 to 3.
        Class<?>[] screens = {BMapTrackActivity.class, AMapTrackActivity.class, TMapTrackActivity.class, GTrackActivity.class};
        open(activity, screens, device);
    }

    /** Opens the history playback screen of the chosen map engine for the device. */
    public void openRoutePlayback(Activity activity, Device device) {
        Class<?>[] screens = {BHistoryActivity.class, AMapHistoryActivity.class, THistoryActivity.class, GHistoryActivity.class};
        open(activity, screens, device);
    }

    private void open(Activity activity, Class<?>[] byMapType, Device device) {
        int type = getMapType();
        // Example: type 2 opens screens[2], and type 7 or 0 opens screens[0]. The screen receives
        // the device under "device_data".
        Intent intent = new Intent(activity, byMapType[type >= 1 && type <= 3 ? type : 0]);
        intent.putExtra("device_data", device);
        activity.startActivity(intent);
    }

    public void setRefreshInterval(int seconds) {
        prefs.edit().putString("key_list_preference_refresh", String.valueOf(seconds)).commit();
    }

    public void setShowDeviceDetail(boolean show) {
        prefs.edit().putBoolean("key_show_labels", show).commit();
    }

    /** Turns the POI marks on or off, or changes their keywords: the maps search them again. */
    public void setPoiSearch(boolean enabled, Set<String> keywords) {
        // Stores the switch and keywords, and raises key_poi_changed in the same commit. The flag
        // stays raised until setNeedRefresh(false).
        prefs.edit().putBoolean("key_poi_search", enabled).putStringSet("key_poi_keywords", keywords)
                .putBoolean("key_poi_changed", true).commit();
    }

    /** Draw each device's name label beside its marker on the monitor map. */
    public boolean isShowDeviceDetail() {
        return prefs.getBoolean("key_show_labels", true);
    }

    /** The POI keywords changed in the settings: the monitor searches them again. */
    public boolean isNeedRefresh() {
        // False until setPoiSearch first runs.
        return prefs.getBoolean("key_poi_changed", false);
    }

    public void setNeedRefresh(boolean changed) {
        prefs.edit().putBoolean("key_poi_changed", changed).commit();
    }

    public int getRefreshIcon() {
        return R.drawable.nav_refresh;
    }

    /**
     * Any type other than 1, 2 or 3, including 0 or a bad stored value, maps to "BAIDU".
     */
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
