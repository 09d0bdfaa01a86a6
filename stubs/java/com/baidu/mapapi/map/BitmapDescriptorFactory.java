// Stand-in for the Baidu map SDK (not served here): makes marker images.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.view.View;

import standin.map.MapSurface;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resId) {
        return new BitmapDescriptor(MapSurface.Icon.ofResource(resId));
    }

    public static BitmapDescriptor fromView(View view) {
        return new BitmapDescriptor(MapSurface.Icon.ofView(view));
    }

    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return new BitmapDescriptor(MapSurface.Icon.ofBitmap(bitmap));
    }
}
