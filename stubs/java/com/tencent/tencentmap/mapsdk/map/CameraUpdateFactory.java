// Stand-in for the Tencent raster map SDK (not served here): makes camera changes.
package com.tencent.tencentmap.mapsdk.map;

import com.tencent.mapsdk.raster.model.LatLng;
import com.tencent.mapsdk.raster.model.LatLngBounds;

import standin.map.CameraMove;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng p, float zoom) {
        return new CameraUpdate(CameraMove.to(p.getLatitude(), p.getLongitude(), zoom));
    }

    public static CameraUpdate newLatLng(LatLng p) {
        return new CameraUpdate(CameraMove.to(p.getLatitude(), p.getLongitude(), Float.NaN));
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds b, int padding) {
        return new CameraUpdate(CameraMove.box(b.getSouthwest().getLatitude(), b.getSouthwest().getLongitude(),
                b.getNortheast().getLatitude(), b.getNortheast().getLongitude(), padding));
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate(CameraMove.zoomTo(zoom));
    }
}
