package com.quavivio.app.all.markColection.baidu;

import com.quavivio.app.all.bean.DeviceState;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One cluster of device states that lie in the same grid cell of the map screen, with its centre
 * in each map engine's coordinate type.
 */
public class ClusterDevice implements Serializable {
    private final ArrayList<DeviceState> mMarkers = new ArrayList<DeviceState>();

    public ArrayList<DeviceState> getmMarkers() {
        return mMarkers;
    }

    /** mode 1: the mean position of the members; otherwise the position of member index. */
    private double[] center(int mode, int index) {
        if (mMarkers.isEmpty()) {
            return new double[]{0, 0};
        }
        if (mode != 1) {
            DeviceState s = mMarkers.get(Math.max(0, Math.min(index, mMarkers.size() - 1)));
            return new double[]{s.lat, s.lng};
        }
        double lat = 0, lng = 0;
        for (DeviceState s : mMarkers) {
            lat += s.lat;
            lng += s.lng;
        }
        return new double[]{lat / mMarkers.size(), lng / mMarkers.size()};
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
