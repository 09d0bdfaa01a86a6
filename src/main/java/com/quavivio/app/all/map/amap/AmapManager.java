/*
 * Keeps one process-wide holder for the AMap navigation engine, which start() creates lazily and
 * only once. It stores the application context, so the singleton holds no activity; only the first
 * caller's context is used.
 */
package com.quavivio.app.all.map.amap;

import android.content.Context;

import com.amap.api.navi.AMapNavi;

/**
 * Holds the AMap engine parts the map screens share: start() readies the navigation engine that
 * plans the drive to a followed car.
 */
public class AmapManager {
    private static AmapManager instance;
    private final Context context;
    private AMapNavi navi;

    private AmapManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized AmapManager getInstance(Context context) {
        if (instance == null) {
            instance = new AmapManager(context);
        }
        return instance;
    }

    public void start() {
        if (navi == null) {
            navi = AMapNavi.getInstance(context);
        }
    }
}
