// Stand-in for the Tencent raster map SDK (not served here): a marker image.
package com.tencent.mapsdk.raster.model;

import android.graphics.Bitmap;

import standin.map.MapSurface;

public class BitmapDescriptor {
    final MapSurface.Icon icon;

    BitmapDescriptor(MapSurface.Icon icon) {
        this.icon = icon;
    }

    public Bitmap getBitmap() {
        return icon.bitmap();
    }
}
