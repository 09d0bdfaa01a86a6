package com.quavivio.app.all.markColection.baidu;

import android.content.Context;
import android.graphics.Point;

import com.quavivio.app.all.bean.DeviceState;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Groups device states into clusters: the map screen is cut into square cells of gridSize pixels
 * and the states whose positions fall in one cell make one cluster.
 */
public class ClusterBuilder {
    private final int gridSize;
    private com.baidu.mapapi.map.MapView baiduMapView;

    public ClusterBuilder(Context context, com.baidu.mapapi.map.MapView mapView, int gridSize) {
        this.baiduMapView = mapView;
        this.gridSize = Math.max(1, gridSize);
    }

    public ArrayList<ClusterDevice> buildClusters(ArrayList<DeviceState> states) {
        LinkedHashMap<String, ClusterDevice> cells = new LinkedHashMap<String, ClusterDevice>();
        if (states != null) {
            for (DeviceState s : new ArrayList<DeviceState>(states)) {
                if (s == null) {
                    continue;
                }
                Point p = toScreen(s.lat, s.lng);
                String key = Math.floorDiv(p.x, gridSize) + ":" + Math.floorDiv(p.y, gridSize);
                ClusterDevice cluster = cells.get(key);
                if (cluster == null) {
                    cluster = new ClusterDevice();
                    cells.put(key, cluster);
                }
                cluster.getmMarkers().add(s);
            }
        }
        return new ArrayList<ClusterDevice>(cells.values());
    }

    private Point toScreen(double lat, double lng) {
        return baiduMapView.getMap().getProjection().toScreenLocation(new com.baidu.mapapi.model.LatLng(lat, lng));
    }
}
