// Stand-in for the Baidu map SDK (not served here): the SDK's start, which keeps the application context.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    private static Context context;

    public static void initialize(Context applicationContext) {
        // Only keeps the context here; Baidu's version also checks the key.
        context = applicationContext.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
