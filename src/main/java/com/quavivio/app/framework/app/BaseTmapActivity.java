/*
 * Base for screens that show a Tencent map. setContentView finds the MapView with id map_view,
 * enables its scale control and sets the logo and scale-bar positions. Pause, resume, stop and
 * destroy are then forwarded to the map view. PrefsUtil is initialised in onCreate, so subclasses
 * can read preferences from then on.
 */
package com.quavivio.app.framework.app;

import android.os.Bundle;

import com.quavivio.app.all.R;
import com.quavivio.app.framework.util.PrefsUtil;
import com.quavivio.app.newbusiness.ui.base.BaseActivityY;
import com.tencent.tencentmap.mapsdk.map.MapView;
import com.tencent.tencentmap.mapsdk.map.TencentMap;

public class BaseTmapActivity extends BaseActivityY {

    protected MapView mapView = null;
    protected TencentMap tencentMap = null;

    @Override
    protected void onDestroy() {
        // Overlays are cleared before the view is destroyed. Both fields are assigned only in
        // setContentView, so until it runs nothing is forwarded.
        if (mapView != null) {
            tencentMap.clearAllOverlays();
            mapView.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PrefsUtil.init(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        mapView = (MapView) this.findViewById(R.id.map_view);
        tencentMap = mapView.getMap();
        mapView.getUiSettings().setScaleControlsEnabled(true);
        mapView.getUiSettings().setLogoPosition(0);
        mapView.getUiSettings().setScaleViewPosition(1);
        if (mapView == null) {
            throw new RuntimeException("Your content must have a MapView whose id attribute is 'R.id.map_view'");
        }
    }

    @Override
    protected void onPause() {
        if (mapView != null) {
            mapView.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (mapView != null) {
            mapView.onResume();
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        if (mapView != null) {
            mapView.onStop();
        }
        super.onStop();
    }
}
