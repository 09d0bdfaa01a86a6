/*
 * Base for map screens. It requires the content layout to contain a MapView with the id bmapView,
 * and it forwards pause, resume and destroy to that view. On destroy it also clears the AMap that
 * subclasses assign, and nulls both references.
 */
package com.quavivio.app.all.activity;

import android.os.Bundle;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.quavivio.app.all.R;

public class ExMapActivity extends ExActivity {
    protected MapView mapView = null;
    protected AMap aMap = null;

    /**
     * The map is cleared and the view destroyed before super.onDestroy. Nulling them makes any
     * later callback skip them.
     */
    @Override
    protected void onDestroy() {
        if (aMap != null) {
            aMap.clear();
            aMap = null;
        }
        if (mapView != null) {
            mapView.onDestroy();
            mapView = null;
        }
        super.onDestroy();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Every subclass layout must contain a MapView with the id bmapView, or this throws a
     * RuntimeException right after inflation.
     */
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        mapView = (MapView) findViewById(R.id.bmapView);
        if (null == mapView) {
            throw new RuntimeException("Your content must have a MapView whose id attribute is " +
                    "'R.id.bmapView'");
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
}
