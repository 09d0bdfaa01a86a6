/*
 * Makes a screen portrait only and colours its status bar like the app's title bar.
 */
package com.quavivio.app.all.util;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.support.v4.content.ContextCompat;

import com.quavivio.app.all.R;

/**
 * Sets a newer screen up as the app's screens are: upright, with the status bar in the title
 * bar's colour.
 */
public class ActivityUtils {
    public static void setupActivity(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The status bar is tinted from the title_bar_bg colour resource.
        activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.title_bar_bg));
    }
}
