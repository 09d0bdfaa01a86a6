// Stand-in for the Baidu map SDK (not served here): an area.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import standin.map.MapSurface;

public final class Polygon extends Overlay {
    Polygon(MapSurface.Item item) {
        super(item);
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
