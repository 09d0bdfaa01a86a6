package com.quavivio.app.all;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.quavivio.app.all.appWidget.WidgetProvider;
import com.quavivio.app.all.bean.Adver;

import java.util.ArrayList;

/**
 * Process-wide state shared by the screens, the home-screen widget and its services.
 */
public class AppState {
    /** The screen in front, set by the start. */
    public static Activity currentActivity;
    /** Adverts of the last advert request. */
    public static ArrayList<Adver> advers;
    /** The device the widget shows, an index into DeviceManager.getDevices(). */
    public static int currentDeviceIndex = 0;
    /** The device picked in the device search, handed on by onDeviceSelected. */
    public static int selectedDeviceIndex = -1;
    public static boolean noDevices;
    /** The devices of the logged-in account are in DeviceManager. */
    public static boolean devicesLoaded;
    public static boolean muchDevice;
    public static boolean refreshStopped;
    public static boolean widgetUpdating;
    /** Visible map area used by the nearby-device query; all 0 means "around the given point". */
    public static double maxLongitude;
    public static double maxLatitude;
    public static double minLongitude;
    public static double minLatitude;
    /** The phone's last position from the Baidu location client. */
    public static com.baidu.location.BDLocation currentLocation;

    /**
     * Asks the widget to show one of its states (WidgetProvider's update types 0 to 8).
     */
    public static void updateWidget(Context context, int type) {
        Intent intent = new Intent(WidgetProvider.ACTION_APPWIDGET_UPDATE);
        intent.setClass(context, WidgetProvider.class);
        intent.putExtra("type", type);
        context.sendBroadcast(intent);
    }

    public static boolean isWidgetAdded(Context context, Class<?> provider) {
        int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, provider));
        return ids != null && ids.length > 0;
    }

    /**
     * Makes the device picked in the search the widget's device and shows it there.
     */
    public static void onDeviceSelected(Activity activity, int type) {
        if (selectedDeviceIndex >= 0) {
            currentDeviceIndex = selectedDeviceIndex;
        }
        updateWidget(activity, type);
    }
}
