/*
 * Reads the app's own version name and a build-date meta-data entry from the package manager,
 * falling back to an empty string when either is missing, and cuts a file name out of a URL.
 */
package com.quavivio.app.framework.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class DeviceUtils {

    /** The app's version name (the manifest's versionName), or "" if it cannot be read. */
    public static String getVersionName(Context context) {
        try {
            // Flags 0 asks for no extra package data; versionName can still be null when the
            // manifest sets none.
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** The day this build was made: the manifest's meta-data "build_date", or "" if it has none. */
    public static String getBuildDate(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares no meta-data at all; get returns
            // whatever type the value was parsed as, hence toString.
            Object date = info.metaData == null ? null : info.metaData.get("build_date");
            return date == null ? "" : date.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** The last path segment of a URL, without its query. */
    public static String getFileName(String url) {
        String path = url;
        int q = path.indexOf('?');
        if (q >= 0) {
            path = path.substring(0, q);
        }
        // With no slash, lastIndexOf gives -1 and the whole path comes back; "a/b.png?x=1" gives
        // "b.png", a trailing slash gives "", and a null url throws NullPointerException.
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
