// Stand-in for the Tencent raster map SDK (not served here): a line.
package com.tencent.mapsdk.raster.model;

import java.util.ArrayList;
import java.util.List;

import standin.map.MapSurface;

public class Polyline {
    public final MapSurface.Item item;

    public Polyline(MapSurface.Item item) {
        this.item = item;
        item.owner = this;
    }

    public void remove() {
        item.remove();
    }

    public List<LatLng> getPoints() {
        List<LatLng> out = new ArrayList<LatLng>();
        for (int i = 0; i < item.lats.length; i++) out.add(new LatLng(item.lats[i], item.lngs[i]));
        return out;
    }

    public void setPoints(List<LatLng> points) {
        double[][] p = PolylineOptions.split(points);
        item.setPoints(p[0], p[1]);
    }
}
