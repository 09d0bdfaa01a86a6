/*
 * Shows a device's position on a Tencent map inside the date-selection screen. onCreate adds a
 * MapView to mMapLayout, places the scale bar and logo, then centres on the device at zoom 16 with
 * a marker that uses the device's own icon. When another screen returns a result with device_data,
 * the map re-centres on the device. The MapView receives the activity's resume, pause and destroy
 * calls.
 */
package com.quavivio.app.all.ui.history;

import android.content.Intent;
import android.os.Bundle;

import com.quavivio.app.all.manager.DeviceIconManager;
import com.tencent.mapsdk.raster.model.BitmapDescriptor;
import com.tencent.mapsdk.raster.model.LatLng;
import com.tencent.mapsdk.raster.model.Marker;
import com.tencent.mapsdk.raster.model.MarkerOptions;
import com.tencent.tencentmap.mapsdk.map.CameraUpdateFactory;
import com.tencent.tencentmap.mapsdk.map.MapView;
import com.tencent.tencentmap.mapsdk.map.TencentMap;

public class TMapDateHistoryActivity extends SelectDateHistory2Activity {

    private Marker searchMarker;
    private MapView mapView = null;
    private TencentMap tencentMap = null;

    private void setupMapUi(){
        mapView.getUiSettings().setScaleControlsEnabled(true);
        mapView.getUiSettings().setLogoPosition(0);
        mapView.getUiSettings().setScaleViewPosition(1);
    }

    private void addSearchMarker(final LatLng latlng){
        // The icon arrives through a callback. Each delivery removes the earlier search marker so
        // only one stays on the map, and a result that is not a BitmapDescriptor is ignored.
        DeviceIconManager.getInstance().loadIcon(this.device, new DeviceIconManager.IconCallback() {

            @Override
            public void onIconLoaded(Object obj) {
                if (obj instanceof BitmapDescriptor) {
                    BitmapDescriptor bmpDes = (BitmapDescriptor) obj;
                    if (searchMarker != null) {
                        searchMarker.remove();
                    }
                    final MarkerOptions markerOptions = new MarkerOptions().position(latlng)
                            .icon(bmpDes).draggable(false).anchor(0.5f, 0.5f);

                    searchMarker = tencentMap.addMarker(markerOptions);
                }
            }
        });
    }

    private void moveToLocation(LatLng latLng){
        // The camera animates first, and the marker follows once the icon is loaded.
        tencentMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
        addSearchMarker(latLng);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The map re-centres only when the result carries device_data and a device is set.
        if (null != data && data.hasExtra("device_data") && device != null) {
            moveToLocation(new LatLng(device.getLat(), device.getLng()));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mapView = new MapView(this);
        mMapLayout.addView(mapView);
        tencentMap = mapView.getMap();

        setupMapUi();

        moveToLocation(new LatLng(device.getLat(), device.getLng()));
    }

    @Override
    protected void onResume() {
        super.onResume();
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
