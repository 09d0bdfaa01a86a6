/*
 * Collects map members together with their coordinates and works out one centre for the group,
 * returned as whichever map engine's LatLng type the caller draws with. Members come in only
 * through add, which appends to two parallel lists, so a member's index in getmMarkers is also its
 * index in positions. Every getmCenter method goes through center, so all four engines get the
 * same numbers for the same mode and index.
 */
package com.quavivio.app.all.markColection.baidu;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One cluster of devices (the monitor's device states, or a main screen's DeviceInfo) that lie in the
 * same grid cell of the map screen, with its centre in each map engine's coordinate type.
 */
public class ClusterDevice<T> implements Serializable {
    /**
     * Handed out live by getmMarkers; only add keeps this list and positions the same length.
     */
    private final ArrayList<T> mMarkers = new ArrayList<T>();
    /** The members' positions, {lat, lng}, in the order of mMarkers. */
    private final ArrayList<double[]> positions = new ArrayList<double[]>();

    public ArrayList<T> getmMarkers() {
        return mMarkers;
    }

    void add(T member, double lat, double lng) {
        mMarkers.add(member);
        positions.add(new double[]{lat, lng});
    }

    /** mode 1: the mean position of the members; otherwise the position of member index. */
    private double[] center(int mode, int index) {
        // An empty cluster gives {0, 0} before either branch could index an empty list or divide
        // by a size of zero.
        if (positions.isEmpty()) {
            return new double[]{0, 0};
        }
        if (mode != 1) {
            // index is clamped to the list, e.g. 5 with three members picks member 2 and -1 picks
            // member 0; a mean of (30, 120) and (32, 122) would instead give (31, 121).
            return positions.get(Math.max(0, Math.min(index, positions.size() - 1)));
        }
        double lat = 0, lng = 0;
        for (double[] p : positions) {
            lat += p[0];
            lng += p[1];
        }
        return new double[]{lat / positions.size(), lng / positions.size()};
    }

    public com.baidu.mapapi.model.LatLng getmCenterBaidu(int mode, int index) {
        double[] c = center(mode, index);
        return new com.baidu.mapapi.model.LatLng(c[0], c[1]);
    }

    public com.amap.api.maps.model.LatLng getmCenterAmap(int mode, int index) {
        double[] c = center(mode, index);
        return new com.amap.api.maps.model.LatLng(c[0], c[1]);
    }

    public com.tencent.mapsdk.raster.model.LatLng getmCenterTmap(int mode, int index) {
        double[] c = center(mode, index);
        return new com.tencent.mapsdk.raster.model.LatLng(c[0], c[1]);
    }

    public com.google.android.gms.maps.model.LatLng getmCenterGoogle(int mode, int index) {
        double[] c = center(mode, index);
        return new com.google.android.gms.maps.model.LatLng(c[0], c[1]);
    }
}
