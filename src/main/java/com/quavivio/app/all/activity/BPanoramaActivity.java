/*
 * Centres a Baidu map on one device's last reported position, switches it to satellite imagery at
 * the deepest zoom the map allows, and puts a car marker on that point. The title bar is set up
 * before the device is checked, so a screen opened without a device still gets its back button and
 * a fallback name.
 */
package com.quavivio.app.all.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.quavivio.app.all.R;
import com.quavivio.app.all.bean.Device;
import com.quavivio.app.framework.app.BaseMapActivity;

/**
 * The view around a device (extra "device") on Baidu's satellite map, as close as the map goes.
 */
public class BPanoramaActivity extends BaseMapActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bpanorama);
        // A missing extra gives null here, which the check below handles.
        Device device = (Device) getIntent().getSerializableExtra("device");
        PanoramaTitle.show(this, device);
        // Without a device or its state there is no position, so the map keeps its default view
        // and gets no marker.
        if (device == null || device.state == null) {
            return;
        }
        LatLng position = new LatLng(device.state.lat, device.state.lng);
        baiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
        baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngZoom(position, baiduMap.getMaxZoomLevel()));
        // An anchor of 0.5, 0.5 centres the icon on the point instead of standing it on its bottom
        // edge.
        baiduMap.addOverlay(new MarkerOptions().position(position).anchor(0.5f, 0.5f)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.car_blue)));
    }

    /** The title bar of both panorama screens: back, and the device's name. */
    static class PanoramaTitle {
        static void show(final android.app.Activity activity, Device device) {
            android.view.View back = activity.findViewById(R.id.left_button);
            back.setVisibility(android.view.View.VISIBLE);
            back.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    activity.finish();
                }
            });
            // A missing or empty name shows the car_name_empty text, which is then put into the
            // panorama_title format.
            String name = device == null || device.name == null || device.name.isEmpty()
                    ? activity.getString(R.string.car_name_empty) : device.name;
            ((TextView) activity.findViewById(R.id.title_text)).setText(activity.getString(R.string.panorama_title, name));
        }
    }
}
