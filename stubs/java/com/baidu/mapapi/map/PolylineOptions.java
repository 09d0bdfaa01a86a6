// Stand-in for the Baidu map SDK (not served here): how to make a line.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

import standin.map.MapSurface;

public final class PolylineOptions extends OverlayOptions {
    private List<LatLng> points;
    private int width = 5, color = 0xFF000000, zIndex;
    private boolean dotted;

    public PolylineOptions points(List<LatLng> points) {
        this.points = points;
        return this;
    }

    public PolylineOptions width(int width) {
        this.width = width;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions zIndex(int zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public PolylineOptions dottedLine(boolean dotted) {
        this.dotted = dotted;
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

    @Override
    Overlay addTo(BaiduMap map) {
        if (points == null || points.size() < 2) throw new IllegalArgumentException("points count can not less than 2");
        MapSurface.Item i = new MapSurface.Item(MapSurface.POLYLINE);
        double[][] p = split(points);
        i.lats = p[0];
        i.lngs = p[1];
        i.width = width;
        i.color = color;
        i.zIndex = zIndex;
        i.dotted = dotted;
        return new Polyline(map.view.add(i));
    }
}
