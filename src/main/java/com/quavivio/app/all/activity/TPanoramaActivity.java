/*
 * Opens on the position of the device passed in the intent extra "device", on Tencent's satellite
 * map at the map's highest zoom level, with a centered marker on that spot.
 */
package com.quavivio.app.all.activity;

import android.os.Bundle;

import com.quavivio.app.all.R;
import com.quavivio.app.all.bean.Device;
import com.quavivio.app.framework.app.BaseTmapActivity;
import com.tencent.mapsdk.raster.model.BitmapDescriptorFactory;
import com.tencent.mapsdk.raster.model.LatLng;
import com.tencent.mapsdk.raster.model.MarkerOptions;
import com.tencent.tencentmap.mapsdk.map.CameraUpdateFactory;

/**
 * The view around a device (extra "device") on Tencent's satellite map, as close as the map goes.
 */
public class TPanoramaActivity extends BaseTmapActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tpanorama);
        Device device = (Device) getIntent().getSerializableExtra("device");
        // The title is shown before the null check, so the screen gets its title even when there
        // is no position to show.
        BPanoramaActivity.PanoramaTitle.show(this, device);
        // Without a device or its state the map is left untouched.
        if (device == null || device.state == null) {
            return;
        }
        LatLng position = new LatLng(device.state.lat, device.state.lng);
        tencentMap.setSatelliteEnabled(true);
        // getMaxZoomLevel gives the closest view this map supports at that point.
        tencentMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, tencentMap.getMaxZoomLevel()));
        tencentMap.addMarker(new MarkerOptions().position(position).anchor(0.5f, 0.5f)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.car_blue)));
    }
}
