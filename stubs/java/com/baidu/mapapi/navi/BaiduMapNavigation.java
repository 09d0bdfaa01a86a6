// Stand-in for the Baidu map SDK (not served here): navigation in the Baidu map app, which is not installed here.
package com.baidu.mapapi.navi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public final class BaiduMapNavigation {
    private BaiduMapNavigation() {
    }

    /**
     * Opens the Baidu map app's driving navigation from the start to the end point; without that
     * app (package com.baidu.BaiduMap) it refuses as the SDK does.
     */
    public static void openBaiduMapNavi(NaviParaOption option, Context context)
            throws BaiduMapAppNotSupportNaviException, IllegalNaviArgumentException {
        if (option == null || option.startPoint == null || option.endPoint == null) {
            throw new IllegalNaviArgumentException("start point or end point missing");
        }
        try {
            context.getPackageManager().getPackageInfo("com.baidu.BaiduMap", 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new BaiduMapAppNotSupportNaviException("BaiduMap app is not installed");
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("baidumap://map/direction?origin=latlng:"
                + option.startPoint.latitude + "," + option.startPoint.longitude + "|name:" + option.startName
                + "&destination=latlng:" + option.endPoint.latitude + "," + option.endPoint.longitude + "|name:"
                + option.endName + "&mode=driving"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Ends the navigation session the SDK holds for the context; there is none without the app. */
    public static void finish(Context context) {
    }
}
