// Stand-in for the AMap SDK (not served here): the SDK's start, which keeps the application context.
package com.amap.api.maps;

import android.content.Context;

public final class MapsInitializer {
    private static Context context;

    private MapsInitializer() {
    }

    public static void initialize(Context c) {
        context = c.getApplicationContext();
    }
}
