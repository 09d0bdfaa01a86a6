// Stand-in for the AMap SDK (not served here): how to make a line.
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.map.MapSurface;

public class PolylineOptions {
    public enum LineCapType {LineCapButt, LineCapSquare, LineCapArrow, LineCapRound}

    public enum LineJoinType {LineJoinBevel, LineJoinMiter, LineJoinRound}

    private final List<LatLng> points = new ArrayList<LatLng>();
    private float width = 10, zIndex;
    private int color = 0xFF000000;
    private boolean dotted, visible = true;

    public PolylineOptions add(LatLng... more) {
        points.addAll(Arrays.asList(more));
        return this;
    }

    public PolylineOptions addAll(Iterable<LatLng> more) {
        for (LatLng p : more) points.add(p);
        return this;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    /**
     * Geodesic, texture, cap and join settings are dropped here; the AMap class keeps them and
     * draws the line with them.
     */
    public PolylineOptions geodesic(boolean geodesic) {
        return this;
    }

    public PolylineOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public PolylineOptions setDottedLine(boolean dotted) {
        this.dotted = dotted;
        return this;
    }

    public PolylineOptions setCustomTexture(BitmapDescriptor texture) {
        return this;
    }

    public PolylineOptions lineCapType(LineCapType type) {
        return this;
    }

    public PolylineOptions lineJoinType(LineJoinType type) {
        return this;
    }

    public PolylineOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    static double[][] split(List<LatLng> points) {
        double[] lats = new double[points.size()], lngs = new double[points.size()];
        for (int i = 0; i < lats.length; i++) {
            lats[i] = points.get(i).latitude;
            lngs[i] = points.get(i).longitude;
        }
        return new double[][]{lats, lngs};
    }

    /** A new overlay item with the points added so far. */
    public MapSurface.Item toItem() {
        MapSurface.Item i = new MapSurface.Item(MapSurface.POLYLINE);
        double[][] p = split(points);
        i.lats = p[0];
        i.lngs = p[1];
        i.width = width;
        i.color = color;
        i.zIndex = zIndex;
        i.dotted = dotted;
        i.visible = visible;
        return i;
    }
}
