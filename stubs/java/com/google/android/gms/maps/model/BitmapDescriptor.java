// Stand-in for Google Maps (not usable here, see SupportMapFragment): a marker image.
package com.google.android.gms.maps.model;

import standin.map.MapSurface;

public final class BitmapDescriptor {
    final MapSurface.Icon icon;

    BitmapDescriptor(MapSurface.Icon icon) {
        this.icon = icon;
    }
}
