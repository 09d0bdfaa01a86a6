/*
 * Keeps one process-wide counter behind a class lock: resume calls add one, stop calls take one
 * away.
 */
package com.quavivio.app.util;

/**
 * Counts the app's visible screens, so it can tell whether the app is in front.
 */
public class AppLifecycleHelper {
    private static int resumed;

    public static synchronized void onActivityResumed() {
        resumed++;
    }

    public static synchronized void onActivityStopped() {
        // The count never goes below zero, even if stops outnumber resumes.
        if (resumed > 0) {
            resumed--;
        }
    }

    public static synchronized boolean isForeground() {
        return resumed > 0;
    }
}
