// Stand-in for the AMap navigation SDK (not served here): the guidance view, a map with the route and the SDK's setting and exit buttons.
package com.amap.api.navi;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.amap.api.navi.model.AMapNaviPath;
import com.amap.api.navi.model.NaviLatLng;

import standin.map.MapSurface;

public class AMapNaviView extends FrameLayout {
    private final MapSurface map;
    private final Button settingButton, exitButton;
    private AMapNaviViewListener listener;
    private AMapNaviViewOptions options = new AMapNaviViewOptions();
    private MapSurface.Item route;

    public AMapNaviView(Context context) {
        this(context, null);
    }

    public AMapNaviView(Context context, AttributeSet attrs) {
        super(context, attrs);
        map = new MapSurface(context);
        map.setLogo("高德导航");
        addView(map, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        LinearLayout bar = new LinearLayout(context);
        settingButton = new Button(context);
        settingButton.setText("设置");
        exitButton = new Button(context);
        exitButton.setText("退出");
        bar.addView(settingButton);
        bar.addView(exitButton);
        addView(bar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
        settingButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onNaviSetting();
            }
        });
        exitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null && !listener.onNaviBackClick()) listener.onNaviCancel();
            }
        });
    }

    public void onCreate(Bundle savedInstanceState) {
        showRoute();
    }

    public void onResume() {
        showRoute();
    }

    /**
     * Does nothing here, while the AMap view pauses its map rendering.
     */
    public void onPause() {
    }

    public void onDestroy() {
        map.clear();
    }

    public void setAMapNaviViewListener(AMapNaviViewListener listener) {
        this.listener = listener;
    }

    public void setViewOptions(AMapNaviViewOptions options) {
        this.options = options;
        map.setSatellite(false);
        setKeepScreenOn(options.isScreenAlwaysBright());
        // Night mode only tints the map with a dark overlay here, while the AMap view switches to
        // its night map style; the other options are stored but this view does not act on them.
        map.setBackgroundColor(options.isNaviNight() ? Color.argb(120, 0, 0, 40) : Color.TRANSPARENT);
    }

    public AMapNaviViewOptions getViewOptions() {
        return options;
    }

    private void showRoute() {
        AMapNaviPath path = AMapNavi.getInstance(getContext()).getNaviPath();
        if (path == null || path.getCoordList().isEmpty()) return;
        if (route != null) route.remove();
        route = new MapSurface.Item(MapSurface.POLYLINE);
        int n = path.getCoordList().size();
        route.lats = new double[n];
        route.lngs = new double[n];
        for (int i = 0; i < n; i++) {
            NaviLatLng p = path.getCoordList().get(i);
            route.lats[i] = p.getLatitude();
            route.lngs[i] = p.getLongitude();
        }
        route.width = 12;
        route.color = 0xFF1E88E5;
        map.add(route);
        double s = 90, w = 180, nn = -90, e = -180;
        for (int i = 0; i < n; i++) {
            s = Math.min(s, route.lats[i]);
            nn = Math.max(nn, route.lats[i]);
            w = Math.min(w, route.lngs[i]);
            e = Math.max(e, route.lngs[i]);
        }
        map.fitBounds(s, w, nn, e, 40);
    }
}
