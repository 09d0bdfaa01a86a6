// Stand-in for Google Maps (not usable here, see SupportMapFragment): makes marker images.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

import standin.map.MapSurface;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resId) {
        return new BitmapDescriptor(MapSurface.Icon.ofResource(resId));
    }

    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return new BitmapDescriptor(MapSurface.Icon.ofBitmap(bitmap));
    }
}
