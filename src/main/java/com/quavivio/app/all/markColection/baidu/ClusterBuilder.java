package com.quavivio.app.all.markColection.baidu;

import android.content.Context;
import android.graphics.Point;

import com.quavivio.app.all.bean.DeviceState;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Groups device states into clusters: the map screen (of any of the four engines) is cut into
 * square cells of gridSize pixels and the states whose positions fall in one cell make one cluster.
 */
public class ClusterBuilder {

    /** Where a position is on the map's screen. */
    private interface ScreenProjection {
        Point toScreen(double lat, double lng);
    }

    private final int gridSize;
    private final ScreenProjection projection;

    public ClusterBuilder(Context context, final com.amap.api.maps.AMap aMap, int gridSize,
                          com.amap.api.maps.MapView mapView) {
        this(gridSize, new ScreenProjection() {
            public Point toScreen(double lat, double lng) {
                return aMap.getProjection().toScreenLocation(new com.amap.api.maps.model.LatLng(lat, lng));
            }
        });
    }

    public ClusterBuilder(Context context, final com.baidu.mapapi.map.MapView mapView, int gridSize) {
        this(gridSize, new ScreenProjection() {
            public Point toScreen(double lat, double lng) {
                return mapView.getMap().getProjection().toScreenLocation(new com.baidu.mapapi.model.LatLng(lat, lng));
            }
        });
    }

    public ClusterBuilder(Context context, final com.google.android.gms.maps.GoogleMap map, int gridSize) {
        this(gridSize, new ScreenProjection() {
            public Point toScreen(double lat, double lng) {
                return map.getProjection().toScreenLocation(new com.google.android.gms.maps.model.LatLng(lat, lng));
            }
        });
    }

    public ClusterBuilder(Context context, final com.tencent.tencentmap.mapsdk.map.MapView mapView, int gridSize) {
        this(gridSize, new ScreenProjection() {
            public Point toScreen(double lat, double lng) {
                return mapView.getProjection().toScreenLocation(new com.tencent.mapsdk.raster.model.LatLng(lat, lng));
            }
        });
    }

    private ClusterBuilder(int gridSize, ScreenProjection projection) {
        this.gridSize = Math.max(1, gridSize);
        this.projection = projection;
    }

    public ArrayList<ClusterDevice> buildClusters(ArrayList<DeviceState> states) {
        return cluster(states, false, 0, 0);
    }

    /** Only the states within the screen of width by height pixels are clustered. */
    public ArrayList<ClusterDevice> buildClusters(ArrayList<DeviceState> states, int width, int height) {
        return cluster(states, true, width, height);
    }

    private ArrayList<ClusterDevice> cluster(ArrayList<DeviceState> states, boolean onScreen, int width, int height) {
        LinkedHashMap<String, ClusterDevice> cells = new LinkedHashMap<String, ClusterDevice>();
        if (states != null) {
            for (DeviceState s : new ArrayList<DeviceState>(states)) {
                if (s == null) {
                    continue;
                }
                Point p = projection.toScreen(s.lat, s.lng);
                if (onScreen && (p.x < 0 || p.y < 0 || p.x > width || p.y > height)) {
                    continue;
                }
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
}
