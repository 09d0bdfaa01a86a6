/*
 * Answers questions about the active network and the GPS provider through system services. A
 * lazily created singleton keeps the application context, so its instance methods need no context,
 * while the static methods take one from the caller. getNetworkType folds every connected network
 * that is not Wi-Fi into TYPE_MOBILE.
 */
package com.quavivio.app.framework.util;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.quavivio.app.all.AllOnlineApp;

public class NetworkUtil {
    /** getNetworkType: Wi-Fi, mobile data, none. */
    public static final int TYPE_WIFI = 40;
    public static final int TYPE_MOBILE = 50;
    public static final int TYPE_NONE = 0;

    private static NetworkUtil instance;
    private final Context context;

    private NetworkUtil(Context context) {
        // Keeping the application context rather than an activity lets the singleton outlive any
        // screen without holding one.
        this.context = context.getApplicationContext();
    }

    /** The checker of the application's network. */
    public static synchronized NetworkUtil getInstance() {
        // synchronized lets the first call create exactly one instance; AllOnlineApp.mApp must
        // already be set, or getApplicationContext fails on null.
        if (instance == null) {
            instance = new NetworkUtil(AllOnlineApp.mApp);
        }
        return instance;
    }

    public boolean isNetworkAvailable() {
        return isNetworkAvailable(context);
    }

    /** Whether a network is connected (as isNetworkAvailable). */
    public boolean isConnected() {
        return isNetworkAvailable(context);
    }

    /** The connected network: TYPE_WIFI (40), TYPE_MOBILE (50) or TYPE_NONE (0). */
    public static int getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and no active network both count as no network.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return TYPE_NONE;
        }
        // Any connected type other than Wi-Fi, Ethernet included, is reported as TYPE_MOBILE.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? TYPE_WIFI : TYPE_MOBILE;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isGpsEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked, so network-based location alone gives false.
        return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
