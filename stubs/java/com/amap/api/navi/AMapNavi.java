// Stand-in for the AMap navigation SDK (not served here): plans drives along the streets and tells its listeners.
package com.amap.api.navi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.navi.model.AMapNaviPath;
import com.amap.api.navi.model.NaviLatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.map.Places;

public class AMapNavi {
    public static final int DrivingDefault = 0;
    public static final int GPSNaviMode = 1;
    public static final int EmulatorNaviMode = 2;

    private static AMapNavi instance;
    private final List<AMapNaviListener> listeners = new CopyOnWriteArrayList<AMapNaviListener>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapNaviPath path;
    private int naviType;

    private AMapNavi() {
    }

    public static synchronized AMapNavi getInstance(Context context) {
        if (instance == null) instance = new AMapNavi();
        return instance;
    }

    public void setAMapNaviListener(AMapNaviListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeAMapNaviListener(AMapNaviListener listener) {
        listeners.remove(listener);
    }

    /** Plans from the first start to the first end; the listeners hear of it on the main thread. */
    public boolean calculateDriveRoute(List<NaviLatLng> from, List<NaviLatLng> to, List<NaviLatLng> wayPoints, int strategy) {
        if (from == null || from.isEmpty() || to == null || to.isEmpty()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (AMapNaviListener l : listeners) l.onCalculateRouteFailure(2);
                }
            });
            return false;
        }
        // The way points and strategy are ignored here; the AMap class routes through the way
        // points and picks the route by the strategy.
        NaviLatLng a = from.get(0), b = to.get(0);
        double[][] route = Places.drive(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude());
        List<NaviLatLng> coords = new ArrayList<NaviLatLng>();
        for (int i = 0; i < route[0].length; i++) coords.add(new NaviLatLng(route[0][i], route[1][i]));
        path = new AMapNaviPath(coords, (int) Math.round(Places.length(route)));
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (AMapNaviListener l : listeners) l.onCalculateRouteSuccess();
            }
        });
        return true;
    }

    public AMapNaviPath getNaviPath() {
        return path;
    }

    public boolean startNavi(int type) {
        if (path == null) return false;
        naviType = type;
        // Only onStartNavi is sent here, and no guidance follows; the AMap class goes on to report
        // location and progress while navigating.
        for (AMapNaviListener l : listeners) l.onStartNavi(type);
        return true;
    }

    public void stopNavi() {
        naviType = 0;
    }

    public int getNaviType() {
        return naviType;
    }
}
