// Stand-in for the Tencent raster map SDK (not served here): the map view.
package com.tencent.tencentmap.mapsdk.map;

import android.content.Context;
import android.util.AttributeSet;

import standin.map.MapSurface;

public class MapView extends MapSurface {
    private final TencentMap map;
    private final UiSettings uiSettings = new UiSettings();

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLogo("腾讯地图");
        setZoomRange(4, 18);
        map = new TencentMap(this);
    }

    public TencentMap getMap() {
        return map;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Projection getProjection() {
        return new Projection(this);
    }

    /**
     * Lifecycle calls other than onDestroy do nothing in this stub.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
        map.clearAllOverlays();
    }
}
