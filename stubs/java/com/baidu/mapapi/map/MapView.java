// Stand-in for the Baidu map SDK (not served here): the map view.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;

import standin.map.MapSurface;

public class MapView extends MapSurface {
    private final BaiduMap map;
    private boolean scaleControl = true, zoomControls = true;
    private Point scalePosition;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLogo("百度地图");
        setZoomRange(4, 21);
        map = new BaiduMap(this);
    }

    public BaiduMap getMap() {
        return map;
    }

    /**
     * Empty in this stub, while the Baidu SDK's onResume and onPause resume and pause the map's
     * drawing.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        map.setMyLocationEnabled(false);
        map.clear();
    }

    public void showScaleControl(boolean show) {
        scaleControl = show;
    }

    public void showZoomControls(boolean show) {
        zoomControls = show;
    }

    public void setScaleControlPosition(Point p) {
        scalePosition = p;
    }
}
