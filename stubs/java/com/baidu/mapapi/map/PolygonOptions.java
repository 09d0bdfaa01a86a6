// Stand-in for the Baidu map SDK (not served here): how to make an area.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

import standin.map.MapSurface;

public final class PolygonOptions extends OverlayOptions {
    private List<LatLng> points;
    private int fillColor = 0xFF000000;
    private Stroke stroke = new Stroke(5, 0xFF000000);

    public PolygonOptions points(List<LatLng> points) {
        this.points = points;
        return this;
    }

    public PolygonOptions fillColor(int color) {
        fillColor = color;
        return this;
    }

    public PolygonOptions stroke(Stroke stroke) {
        this.stroke = stroke;
        return this;
    }

    @Override
    Overlay addTo(BaiduMap map) {
        if (points == null || points.size() < 3) throw new IllegalArgumentException("points count can not less than three");
        MapSurface.Item i = new MapSurface.Item(MapSurface.POLYGON);
        double[][] p = PolylineOptions.split(points);
        i.lats = p[0];
        i.lngs = p[1];
        i.fillColor = fillColor;
        i.color = stroke.color;
        i.width = stroke.strokeWidth;
        return new Polygon(map.view.add(i));
    }
}
