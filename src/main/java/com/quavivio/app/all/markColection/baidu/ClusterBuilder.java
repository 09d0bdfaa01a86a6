/*
 * Lets each of the four map engines supply a projection from latitude and longitude to screen
 * pixels, then groups members by the screen cell they land in. Every public entry point goes
 * through the generic cluster method with a position reader: device states give their lat and lng
 * fields, DeviceInfo its getters. Clusters come back in the order their first member was met. The
 * variant with width and height drops members projected outside the screen.
 */
package com.quavivio.app.all.markColection.baidu;

import android.content.Context;
import android.graphics.Point;

import com.quavivio.app.all.bean.DeviceState;
import com.quavivio.app.all.model.bean.DeviceInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Groups devices (device states, or a main screen's DeviceInfo) into clusters: the map screen (of any
 * of the four engines) is cut into square cells of gridSize pixels and the devices whose positions
 * fall in one cell make one cluster.
 */
public class ClusterBuilder {

    /** Where a position is on the map's screen. */
    private interface ScreenProjection {
        Point toScreen(double lat, double lng);
    }

    /** A member's position, {lat, lng}. */
    private interface Position<T> {
        double[] of(T member);
    }

    /**
     * Returns {lat, lng}, the order cluster reads back as ll[0] and ll[1].
     */
    private static final Position<DeviceState> STATE_POSITION = s -> new double[]{s.lat, s.lng};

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
        // The Baidu map is fetched from the view on every projection rather than stored once.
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
        // At least one pixel, so the cell division in cluster never divides by zero.
        this.gridSize = Math.max(1, gridSize);
        this.projection = projection;
    }

    public ArrayList<ClusterDevice> buildClusters(ArrayList<DeviceState> states) {
        return cluster(states, STATE_POSITION, false, 0, 0);
    }

    public ArrayList<ClusterDevice> calculate(ArrayList<DeviceInfo> devices) {
        return cluster(devices, d -> new double[]{d.getLat(), d.getLng()}, false, 0, 0);
    }

    /** Only the states within the screen of width by height pixels are clustered. */
    public ArrayList<ClusterDevice> buildClusters(ArrayList<DeviceState> states, int width, int height) {
        return cluster(states, STATE_POSITION, true, width, height);
    }

    private <T> ArrayList<ClusterDevice> cluster(ArrayList<T> members, Position<T> position, boolean onScreen,
                                                 int width, int height) {
        // Insertion-ordered, so the output follows the order in which cells were first filled.
        LinkedHashMap<String, ClusterDevice<T>> cells = new LinkedHashMap<String, ClusterDevice<T>>();
        if (members != null) {
            // Loops over a copy of the list; a null list yields no clusters, and null members are
            // skipped.
            for (T s : new ArrayList<T>(members)) {
                if (s == null) {
                    continue;
                }
                double[] ll = position.of(s);
                Point p = projection.toScreen(ll[0], ll[1]);
                // The bounds are inclusive, so a point exactly at (width, height) is still kept.
                if (onScreen && (p.x < 0 || p.y < 0 || p.x > width || p.y > height)) {
                    continue;
                }
                // floorDiv keeps cells below zero separate: with gridSize 100, x = -30 falls in
                // column -1, while plain division would put it in column 0 alongside x = 30. A
                // point at (250, 130) gets key "2:1".
                String key = Math.floorDiv(p.x, gridSize) + ":" + Math.floorDiv(p.y, gridSize);
                ClusterDevice<T> cluster = cells.get(key);
                if (cluster == null) {
                    cluster = new ClusterDevice<T>();
                    cells.put(key, cluster);
                }
                cluster.add(s, ll[0], ll[1]);
            }
        }
        return new ArrayList<ClusterDevice>(cells.values());
    }
}
