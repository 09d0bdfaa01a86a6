// Stand-in for the Baidu map SDK (not served here): how to make a circle.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import standin.map.MapSurface;

public final class CircleOptions extends OverlayOptions {
    private LatLng center;
    private int radius, fillColor = 0xFF000000;
    private Stroke stroke = new Stroke(5, 0xFF000000);

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(int radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions fillColor(int color) {
        fillColor = color;
        return this;
    }

    public CircleOptions stroke(Stroke stroke) {
        this.stroke = stroke;
        return this;
    }

    @Override
    Overlay addTo(BaiduMap map) {
        if (center == null) throw new IllegalArgumentException("circle center can not be null");
        MapSurface.Item i = new MapSurface.Item(MapSurface.CIRCLE);
        i.lats = new double[]{center.latitude};
        i.lngs = new double[]{center.longitude};
        i.radius = radius;
        i.fillColor = fillColor;
        i.color = stroke.color;
        i.width = stroke.strokeWidth;
        return new Circle(map.view.add(i));
    }
}
