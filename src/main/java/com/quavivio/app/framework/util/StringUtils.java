/*
 * Static helpers: blank checks, login mode and login state from the app's static session fields
 * and saved accounts, phone and SIM card number patterns, conversion between Baidu's and AMap's
 * coordinate systems, and formatting of distances, phone numbers and profile values. Most text
 * comes from string resources, so results follow the app's language.
 */
package com.quavivio.app.framework.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.R;
import com.quavivio.app.all.bean.Account;
import com.quavivio.app.util.AppSettings;

import java.util.List;

/**
 * Text and login-state helpers.
 */
public class StringUtils {

    public static boolean isEmpty(String s) {
        // Whitespace-only text counts as empty: "  " gives true.
        return s == null || s.trim().length() == 0;
    }

    /**
     * How the start logs in: 1 as the trial account, 3 with the saved account and password.
     * A manual logout or no saved password means the trial account.
     */
    public static int getLoginMode() {
        List<Account> accounts = AllOnlineApp.mDb.getAccounts();
        // Only the first saved account is checked; an empty list, a blank password in it or the
        // manual_logout flag gives 1 even when a password is saved elsewhere.
        if (accounts.isEmpty() || isEmpty(accounts.get(0).password) || PrefsUtil.getBoolean("manual_logout", false)) {
            return 1;
        }
        return 3;
    }

    /** A mobile number (11 digits, 1[3-9]...) or a fixed line with its area code (0755-88880001). */
    public static boolean isPhoneNumber(String s) {
        // matches needs the whole string: "13800138000" fits the first branch, "0755-88880001" the
        // second with a three-digit area code after the 0, and spaces or a country prefix fail.
        return s != null && s.matches("1[3-9]\\d{9}|0\\d{2,3}-?\\d{7,8}");
    }

    /** A SIM card's number as an IoT card has it: 13 digits, or the card's ICCID (89 and 17 or 18 more). */
    public static boolean isCardNumber(String s) {
        // The first branch is 1 and 12 more digits; the second is 89 and 17 or 18 hex digits, so
        // 19- or 20-character ICCIDs pass.
        return s != null && s.matches("1\\d{12}|89[0-9A-Fa-f]{17,18}");
    }

    /** QQ login is offered where the app runs in Chinese (as the login screen shows it). */
    public static boolean isQqLoginSupported() {
        // contains accepts any language value holding "zh", such as "zh_CN" or "zh-TW".
        return AppSettings.language != null && AppSettings.language.contains("zh");
    }

    /** The present session came from a QQ login. */
    public static boolean isQqLogin() {
        return isQqLoginSupported() && AllOnlineApp.isFromQqLogin;
    }

    /** The launch advert is asked for only when there is a network to fetch it over. */
    public static boolean isAdEnabled() {
        return NetworkUtil.isNetworkAvailable(AllOnlineApp.mApp);
    }

    /** Logged in to the community (and so to its IM): the community user has a ticket. */
    public static boolean isLoggedIn() {
        // The same test as AccountUtil.isLogin.
        return AllOnlineApp.getCommunityUser() != null && !isEmpty(AllOnlineApp.getCommunityUser().getTicket());
    }

    /** True if an app of the package is installed. */
    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // Flags 0, since only whether the package is found matters.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** {lat, lng} in Baidu's BD-09 of a GCJ-02 position, for the Baidu map app. */
    public static double[] convertToBaidu(double lat, double lng) {
        com.baidu.mapapi.model.LatLng p = new com.baidu.mapapi.utils.CoordinateConverter()
                .from(com.baidu.mapapi.utils.CoordinateConverter.CoordType.COMMON)
                .coord(new com.baidu.mapapi.model.LatLng(lat, lng)).convert();
        // Returned as a two-element array, latitude first.
        return new double[]{p.latitude, p.longitude};
    }

    /** {lat, lng} in GCJ-02 of a BD-09 position, for the AMap and Tencent map apps. */
    public static double[] convertCoordinates(double lat, double lng) {
        // The AMap converter needs a context, so AllOnlineApp.mApp must be set.
        com.amap.api.maps.model.LatLng p = new com.amap.api.maps.CoordinateConverter(AllOnlineApp.mApp)
                .from(com.amap.api.maps.CoordinateConverter.CoordType.BAIDU)
                .coord(new com.amap.api.maps.model.LatLng(lat, lng)).convert();
        return new double[]{p.latitude, p.longitude};
    }

    /** A distance in metres as "850米" or "12.3公里". */
    public static String formatMileage(Context context, double meters) {
        // Below 1000 the metres are rounded, so 999.6 gives "1000" with the metre unit, not
        // kilometres; from 1000 up, 12340 gives "12.3" with the kilometre unit, Locale.CHINA
        // keeping a dot as separator.
        if (meters < 1000) {
            return Math.round(meters) + context.getString(R.string.unit_meter);
        }
        return String.format(java.util.Locale.CHINA, "%.1f%s", meters / 1000, context.getString(R.string.unit_meter_km));
    }

    /** The screen's size in pixels. */
    public static android.graphics.Point getScreenSize(Context context) {
        android.util.DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new android.graphics.Point(dm.widthPixels, dm.heightPixels);
    }

    /** The app may show notifications (alarms come as notifications). */
    public static boolean isNotificationEnabled(Context context) {
        // Checks only the app-wide switch, not individual channels.
        return android.support.v4.app.NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /** Opens the system page of the app's notification settings. */
    public static void openNotificationSettings(Context context) {
        android.content.Intent intent = new android.content.Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        // NEW_TASK lets a context that is not an activity start the settings page.
        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** The GPS location provider is on. */
    public static boolean isGpsOpen(Context context) {
        android.location.LocationManager lm = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && lm.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
    }

    /** The bound phone, or "未绑定" when there is none. */
    public static String getTel(Context context, String tel) {
        // Blank text counts as no phone, through isEmpty.
        return isEmpty(tel) ? context.getString(R.string.bindphone_not_bound) : tel;
    }

    /** The name of a sex (1 male, 2 female; else "未设置"), as the gender list names it. */
    public static String getSexText(Context context, int sex) {
        String[] names = context.getResources().getStringArray(R.array.gender_list);
        // Sex is a 1-based index into the gender list: 1 picks the first name and 2 the second,
        // while 0, negatives and values past the end give the not-set text.
        return sex >= 1 && sex <= names.length ? names[sex - 1] : context.getString(R.string.gender_not_set);
    }

    /** The file name at the end of a path. */
    public static String getImageName(String path) {
        // A path without a slash comes back whole; null gives an empty string.
        return path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
    }

    /** A phone number in groups of 3, 4 and 4 digits ("138 0013 8000"). */
    public static String formatPhone(Context context, String phone) {
        // Anything but exactly 11 characters goes to getTel: blank shows the not-bound text and
        // other lengths come back unchanged; "13800138000" gives "138 0013 8000".
        if (phone == null || phone.length() != 11) {
            return getTel(context, phone);
        }
        return phone.substring(0, 3) + " " + phone.substring(3, 7) + " " + phone.substring(7);
    }
}
