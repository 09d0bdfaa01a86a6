/*
 * Date-history screen that shows the device on a map. It adds a map view to the parent's map
 * layout and sets up its gestures. The device icon is placed as a marker at the device's latitude
 * and longitude, and the camera moves there after a short delay. Lifecycle calls are forwarded to
 * the map view, and a result carrying device data moves the focus to the device again.
 */
package com.quavivio.app.all.ui.history;

import android.content.Intent;
import android.os.Bundle;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.quavivio.app.all.manager.DeviceIconManager;
import com.quavivio.app.all.util.DeviceUtil;

public class AMapDateHistoryActivity extends SelectDateHistory2Activity {

    private MapView mapView = null;
    private AMap aMap = null;
    private Marker marker;

    private void initMapSettings() {
        UiSettings uiSetting = aMap.getUiSettings();
        uiSetting.setZoomControlsEnabled(false);//关闭缩放按钮
        uiSetting.setScaleControlsEnabled(true);//显示比例尺
        uiSetting.setCompassEnabled(false);

        uiSetting.setScrollGesturesEnabled(true);
        uiSetting.setZoomGesturesEnabled(true);
        uiSetting.setTiltGesturesEnabled(true);
        // Rotation is off, so gestures cannot turn the map away from its default orientation; tilt
        // stays allowed.
        uiSetting.setRotateGesturesEnabled(false);
    }

    private void showMarker(final LatLng target) {
        // The icon loads asynchronously; the marker appears only when the callback returns a
        // BitmapDescriptor, and any other result adds nothing.
        DeviceIconManager.getInstance().loadIcon(this.deviceInfo, new DeviceIconManager.IconCallback() {
            @Override
            public void onIconLoaded(Object obj) {
                if (obj instanceof BitmapDescriptor) {
                    BitmapDescriptor bd = (BitmapDescriptor) obj;
                    // Removing the old marker first keeps at most one device marker on the map.
                    if (marker != null) {
                        marker.remove();
                    }
                    MarkerOptions ops = new MarkerOptions()
                            .position(target)
                            .icon(bd)
                            .draggable(false)
                            .zIndex(9)
                            .anchor(0.5f, 0.5f)
                            ;
                    if (DeviceUtil.shouldRotateIcon(deviceInfo)) {
                        // The course is negated before use; for example, a course of 90 becomes a
                        // rotate angle of -90.
                        ops = ops
                                .rotateAngle(-1 * deviceInfo.getCourse())
                                ;
                    }
                    marker = aMap.addMarker(ops);
                }
            }
        });
    }

    private void focusOnLocation(final LatLng target) {
        showMarker(target);
        // 延迟移动镜头
        mapView.postDelayed(new Runnable() {
            @Override
            public void run() {
                aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(target, 16));
            }
        }, 300);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null && data.hasExtra("device_data")) {
            // Refocuses only when the result carries device_data and deviceInfo is set; any other
            // result leaves the map unchanged.
            if (deviceInfo != null) {
                focusOnLocation(new LatLng(deviceInfo.getLat(), deviceInfo.getLng()));
            }
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        mapView = new MapView(this);
        // The map view must receive onCreate with the saved state before getMap is called and the
        // view is used.
        mapView.onCreate(bundle);
        mMapLayout.addView(mapView);
        aMap = mapView.getMap();
        initMapSettings();
        // deviceInfo is used here without a null check, so it must already be set when
        // super.onCreate returns.
        focusOnLocation(new LatLng(deviceInfo.getLat(), deviceInfo.getLng()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The map view does not follow the activity lifecycle by itself, so resume, pause and
        // destroy are passed on to it here and below.
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

}
