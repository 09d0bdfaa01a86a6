package com.quavivio.app.util;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the app's visible screens (resumed and not yet stopped), so it can tell whether the app is in front.
 */
public class AppLifecycleHelper {
    private static final Set<Object> resumed = new HashSet<>();

    public static synchronized void onActivityResumed(Object activity) {
        resumed.add(activity);
    }

    public static synchronized void onActivityStopped(Object activity) {
        resumed.remove(activity);
    }

    public static synchronized boolean isForeground() {
        return !resumed.isEmpty();
    }
}
