/*
 * Builds a vertical pair of zoom buttons and drives whichever map engine was last passed to setMap
 * through the Zoomable adapter, so the click and limit logic is written once. Each setMap wraps
 * its engine's zoom step, current level and limits, replacing any earlier map, then sets the
 * buttons for the current level. A click zooms one step and rechecks the limits, while
 * updateZoomLevel keeps the buttons right when the map zooms by other means.
 */
package com.quavivio.app.all.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * The zoom in and out buttons over a map of any of the four engines. A button is off at the
 * map's zoom limit; the screen reports zoom changes through updateZoomLevel.
 */
public class ZoomControlView extends LinearLayout implements View.OnClickListener {

    /** One engine's map as the buttons see it. */
    private interface Zoomable {
        /**
         * in true steps in, false steps out.
         */
        void zoom(boolean in);

        float zoom();

        float min();

        float max();
    }

    private final Button zoomIn, zoomOut;
    /**
     * Null until a setMap call; clicks and updates do nothing before then.
     */
    private Zoomable map;

    public ZoomControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        zoomIn = button(context, "+");
        // The minus is the full-width form of the character.
        zoomOut = button(context, "－");
    }

    private Button button(Context context, String text) {
        Button b = new Button(context);
        b.setText(text);
        b.setTextSize(20);
        b.setGravity(Gravity.CENTER);
        b.setOnClickListener(this);
        float d = context.getResources().getDisplayMetrics().density;
        // 44 density-independent pixels square, added in creation order so plus sits above minus;
        // at density 3 each button is 132 by 132 pixels.
        addView(b, new LayoutParams((int) (44 * d), (int) (44 * d)));
        return b;
    }

    public void setMap(final com.amap.api.maps.AMap aMap) {
        map = new Zoomable() {
            public void zoom(boolean in) {
                aMap.animateCamera(in ? com.amap.api.maps.CameraUpdateFactory.zoomIn()
                        : com.amap.api.maps.CameraUpdateFactory.zoomOut());
            }

            public float zoom() {
                return aMap.getCameraPosition().zoom;
            }

            public float min() {
                return aMap.getMinZoomLevel();
            }

            public float max() {
                return aMap.getMaxZoomLevel();
            }
        };
        // Sets the buttons once from the map's level at binding time.
        updateZoomLevel(map.zoom());
    }

    public void setMap(final com.baidu.mapapi.map.MapView mapView) {
        final com.baidu.mapapi.map.BaiduMap baiduMap = mapView.getMap();
        map = new Zoomable() {
            public void zoom(boolean in) {
                baiduMap.animateMapStatus(in ? com.baidu.mapapi.map.MapStatusUpdateFactory.zoomIn()
                        : com.baidu.mapapi.map.MapStatusUpdateFactory.zoomOut());
            }

            public float zoom() {
                return baiduMap.getMapStatus().zoom;
            }

            public float min() {
                return baiduMap.getMinZoomLevel();
            }

            public float max() {
                return baiduMap.getMaxZoomLevel();
            }
        };
        updateZoomLevel(map.zoom());
    }

    public void setMap(final com.tencent.tencentmap.mapsdk.map.TencentMap tencentMap) {
        map = new Zoomable() {
            public void zoom(boolean in) {
                // This engine's zoom calls step the map directly instead of through a camera
                // update.
                if (in) {
                    tencentMap.zoomIn();
                } else {
                    tencentMap.zoomOut();
                }
            }

            public float zoom() {
                return tencentMap.getZoomLevel();
            }

            public float min() {
                return tencentMap.getMinZoomLevel();
            }

            public float max() {
                return tencentMap.getMaxZoomLevel();
            }
        };
        updateZoomLevel(map.zoom());
    }

    public void setMap(final com.google.android.gms.maps.GoogleMap googleMap) {
        map = new Zoomable() {
            public void zoom(boolean in) {
                googleMap.animateCamera(in ? com.google.android.gms.maps.CameraUpdateFactory.zoomIn()
                        : com.google.android.gms.maps.CameraUpdateFactory.zoomOut());
            }

            public float zoom() {
                return googleMap.getCameraPosition().zoom;
            }

            public float min() {
                return googleMap.getMinZoomLevel();
            }

            public float max() {
                return googleMap.getMaxZoomLevel();
            }
        };
        updateZoomLevel(map.zoom());
    }

    /** Turns the buttons on or off for the map's present zoom. */
    public void updateZoomLevel(float zoom) {
        if (map == null) {
            return;
        }
        // Each button turns off at its own limit: with limits 3 and 19, a level of 19 turns plus
        // off and keeps minus on, and a level of 3 the reverse.
        zoomIn.setEnabled(zoom < map.max());
        zoomOut.setEnabled(zoom > map.min());
    }

    @Override
    public void onClick(View v) {
        if (map != null) {
            map.zoom(v == zoomIn);
            // With the animated engines the camera may still be moving here, so the level read can
            // be the one before the step.
            updateZoomLevel(map.zoom());
        }
    }
}
