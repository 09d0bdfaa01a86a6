// Stand-in for the Baidu map SDK (not served here): navigation in the Baidu map app, which is not installed here.
package com.baidu.mapapi.navi;

import android.content.Context;

public final class BaiduMapNavigation {
    private BaiduMapNavigation() {
    }

    /** Ends the navigation session the SDK holds for the context; there is none without the app. */
    public static void finish(Context context) {
    }
}
