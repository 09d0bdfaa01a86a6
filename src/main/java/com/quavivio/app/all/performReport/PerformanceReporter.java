/*
 * Keeps one shared, lazily made instance holding the start time and a reported flag, with every
 * access synchronized so all threads see one state.
 */
package com.quavivio.app.all.performReport;

import android.content.Context;

/**
 * Measures how long the start takes, from the sign-in screen to the map; it is measured once per run.
 */
public class PerformanceReporter {
    private static PerformanceReporter instance;
    private long startTime;
    private boolean reported;

    public static synchronized PerformanceReporter getInstance(Context context) {
        if (instance == null) {
            instance = new PerformanceReporter();
        }
        return instance;
    }

    /** True once this run's start has been measured. */
    public synchronized boolean isReported() {
        return reported;
    }

    public synchronized void setStartTime(long time) {
        startTime = time;
    }

    /** Stops measuring, as on logout: nothing more is reported this run. */
    public synchronized void stop() {
        // Nothing resets reported once stop sets it, so isReported stays true for the rest of the
        // process.
        startTime = 0;
        reported = true;
    }
}
