// Stand-in for the Baidu map SDK (not served here): a marker image.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;

import standin.map.MapSurface;

public final class BitmapDescriptor {
    final MapSurface.Icon icon;

    BitmapDescriptor(MapSurface.Icon icon) {
        this.icon = icon;
    }

    public Bitmap getBitmap() {
        return icon.bitmap();
    }

    public void recycle() {
        icon.recycle();
    }
}
