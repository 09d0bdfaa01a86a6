/*
 * Draws a fence on a Google map as soon as it is constructed: a translucent circle of the given
 * radius in metres plus a pin centred on it. show and hide toggle both without removing them;
 * longitudeOffset converts an east-west distance into degrees of longitude.
 */
package com.quavivio.app.all.map.overlay;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.quavivio.app.all.R;

/**
 * A saved circular fence on a Google map: the circle and the pin at its centre, shown or hidden
 * together.
 */
public class CircleOverlay {
    /** Mean earth radius, metres. */
    private static final double EARTH_RADIUS = 6371009;
    private final Circle circle;
    private final Marker pin;

    public CircleOverlay(GoogleMap map, LatLng center, int radius) {
        // The fill repeats the stroke colour with alpha 0x66 instead of 0xFF, so the map shows
        // through the circle.
        circle = map.addCircle(new CircleOptions().center(center).radius(radius).fillColor(0x665670BB)
                .strokeColor(0xFF5670BB).strokeWidth(3));
        pin = map.addMarker(new MarkerOptions().position(center).anchor(0.5f, 0.5f)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin)));
    }

    public void show() {
        circle.setVisible(true);
        pin.setVisible(true);
    }

    public void hide() {
        circle.setVisible(false);
        pin.setVisible(false);
    }

    /** Degrees of longitude that a distance east of the point spans at its latitude. */
    public static double longitudeOffset(LatLng point, int meters) {
        // The distance over the earth radius is an angle in radians, widened by 1/cos(latitude)
        // because meridians converge: 1000 m at the equator is 0.008993 degrees. The result grows
        // without limit toward the poles.
        return Math.toDegrees(meters / EARTH_RADIUS) / Math.cos(Math.toRadians(point.latitude));
    }
}
