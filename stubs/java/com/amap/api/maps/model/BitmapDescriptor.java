// Stand-in for the AMap SDK (not served here): a marker image.
package com.amap.api.maps.model;

import android.graphics.Bitmap;

import standin.map.MapSurface;

public final class BitmapDescriptor {
    public final MapSurface.Icon icon;

    BitmapDescriptor(MapSurface.Icon icon) {
        this.icon = icon;
    }

    public Bitmap getBitmap() {
        return icon.bitmap();
    }

    public int getWidth() {
        return icon.bitmap().getWidth();
    }

    public int getHeight() {
        return icon.bitmap().getHeight();
    }

    public void recycle() {
        icon.recycle();
    }
}
