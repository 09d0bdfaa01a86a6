/*
 * Shows an alarm's reported position on an AMap map inside the parent activity's container, and
 * draws the alarm's fence as a circle or a polygon around it. onCreate builds the MapView, stores
 * the alarm point in fenceCenter and calls setupMap, which registers this activity as listener,
 * installs the info-window adapter and places the device marker. The parent's hooks drawFence,
 * setMapType and showMarkerInfo are implemented here, and onMapLoaded hands control back to the
 * parent's afterMapLoaded. The lifecycle callbacks pass each step on to the MapView so the map
 * follows the activity.
 */
package com.quavivio.app.all.ui.alarm;

import android.os.Bundle;
import android.view.View;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolygonOptions;
import com.quavivio.app.all.R;
import com.quavivio.app.all.manager.DeviceIconManager;
import com.quavivio.app.all.model.bean.Fence;

import java.util.ArrayList;

/**
 * The activity itself is the marker-click, info-window-click, map-click and map-loaded listener;
 * setupMap registers it for each.
 */
public class AMapAlarmLocationActivity extends AlarmLocationParentActivity implements
        AMap.OnMarkerClickListener, AMap.OnInfoWindowClickListener, AMap.OnMapClickListener,
        AMap.OnMapLoadedListener {

    private MapView mapView;
    private AMap map;

    // 地图上的标注，设备标注
    private Marker locationMarker;
    // 报警位置
    private LatLng fenceCenter;

    /**
     * Set only when drawFence handles a polygon fence (shape type 2); it stays null for circle
     * fences.
     */
    private PolygonOptions polygonOptions;

    /**
     * 展示地图上的标注，显示信息框
     */
    private void showLocationMarker() {
        LatLng targetLatLng = new LatLng(alarm.getLat(), alarm.getLng());
        // Zoom level 17 centres a close view on the alarm point before the marker is added.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(targetLatLng, 17));
        // The anchor (0.5, 0.9) puts a point near the icon's bottom centre on the coordinate
        // rather than the icon's middle.
        locationMarker = map.addMarker(new MarkerOptions().position(targetLatLng)
                .snippet("")
                .icon(DeviceIconManager.getInstance().getMarkerIcon()).anchor(0.5f, 0.9f));
        // Showing the window goes through the adapter installed in setupMap, which refreshes and
        // returns the parent's infoWindowView for this marker.
        locationMarker.showInfoWindow();
    }

    private void setupMap() {
        UiSettings uiSettings = map.getUiSettings();
        uiSettings.setMyLocationButtonEnabled(false); // 不显示默认的定位按钮
        map.setOnMapLoadedListener(this);

        // 对marker标注点点击响应事件
        map.setOnMarkerClickListener(this);
        // 对infoWindow信息框点击事件的响应
        map.setOnInfoWindowClickListener(this);
        // 旋转地图
        uiSettings.setRotateGesturesEnabled(false);
        // 倾斜地图
        uiSettings.setTiltGesturesEnabled(true);
        // 设置指南针
        uiSettings.setCompassEnabled(true);
        uiSettings.setZoomControlsEnabled(false); // 不显示缩放加减控件
        uiSettings.setScaleControlsEnabled(true); // 显示地图比例尺
        // This runs after the earlier setCompassEnabled(true), so the compass ends up hidden.
        uiSettings.setCompassEnabled(false);// 不显示指南针

        // 对地图图像点击事件的响应
        map.setOnMapClickListener(this);
        // 自定义infoWindow，非设备标注返回null
        map.setInfoWindowAdapter(new AMap.InfoWindowAdapter() {

            @Override
            public View getInfoWindow(Marker marker) {
                // Only the device marker gets the custom view, refreshed before each display; any
                // other marker, such as the fence-centre icon, gets null here.
                if (marker.equals(locationMarker)) {
                    refreshInfoWindow();
                    return infoWindowView;
                }
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                return null;
            }
        });

        // Called last so the listeners and the adapter exist before the marker's info window is
        // first shown.
        showLocationMarker();
    }

    /**
     * 调整地图以适合电子栅栏范围
     *
     * @param center 圆形的中心点
     * @param radius 半径长度 (m)
     */
    private void fitCircleBounds(LatLng center, int radius) {
        double deltaLng = Math.toDegrees(radius / 6371009.0d) / Math.cos(Math.toRadians(center
                .latitude));

        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        // Must run first: the parent fills leftTopPoint and the other corner points that
        // fromScreenLocation converts below.
        calculateScreenBounds(); //获取界面边界

        LatLng leftTop = map.getProjection().fromScreenLocation(leftTopPoint);
        LatLng leftBottom = map.getProjection().fromScreenLocation(leftBottomPoint);
        LatLng rightTop = map.getProjection().fromScreenLocation(rightTopPoint);
        LatLng rightBottom = map.getProjection().fromScreenLocation(rightBottomPoint);

        // Including the four visible corners makes the bounds cover what is already on screen, so
        // the fit never shows less than the current area.
        builder.include(leftTop);
        builder.include(leftBottom);
        builder.include(rightTop);
        builder.include(rightBottom);
        // 添加边界点
        builder.include(new LatLng(center.latitude, center.longitude + deltaLng));
        builder.include(new LatLng(center.latitude, center.longitude - deltaLng));
        builder.include(new LatLng(center.latitude + deltaLng, center.longitude));
        builder.include(new LatLng(center.latitude - deltaLng, center.longitude));
        // fenceCenter holds the alarm position, so the alarm point stays in view together with the
        // fence.
        builder.include(fenceCenter);// 报警位置
        LatLngBounds bounds = builder.build();
        //得到的边界LatLngBounds
        map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
    }

    /**
     * 调整地图以适合电子栅栏范围
     *
     * @param points 多边形所有的顶点
     */
    private void fitPolygonBounds(ArrayList<LatLng> points) {
        // 可创建一个LatLngBounds存放坐标的集合，存放规定所有的坐标
        LatLngBounds.Builder builder = LatLngBounds.builder();
        // 放入电子栅栏所有的点
        for (LatLng p : points) {
            // Every vertex is included, so the whole polygon fits inside the bounds.
            builder.include(p);
        }

        calculateScreenBounds(); //获取界面边界

        LatLng leftTop = map.getProjection().fromScreenLocation(leftTopPoint);
        LatLng leftBottom = map.getProjection().fromScreenLocation(leftBottomPoint);
        LatLng rightTop = map.getProjection().fromScreenLocation(rightTopPoint);
        LatLng rightBottom = map.getProjection().fromScreenLocation(rightBottomPoint);

        builder.include(leftTop);
        builder.include(leftBottom);
        builder.include(rightTop);
        builder.include(rightBottom);
        // 添加边界点
        builder.include(fenceCenter);// 报警位置

        LatLngBounds bounds = builder.build();
        //得到的边界LatLngBounds
        map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
    }

    @Override
    protected void showMarkerInfo() {
        // Null until setupMap has added the marker, so a call from the parent before that point
        // does nothing.
        if (locationMarker != null) {
            locationMarker.showInfoWindow();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mapView = new MapView(this);
        mapView.onCreate(savedInstanceState);
        // Index 0 draws the map beneath any other children of mapContainer.
        mapContainer.addView(mapView, 0);
        // 初始化地图
        map = mapView.getMap();
        // 报警位置
        fenceCenter = new LatLng(alarm.getLat(), alarm.getLng());
        setupMap();
    }

    @Override
    protected void onDestroy() {
        if (map != null) {
            // Removes the markers and overlays before the view is destroyed; super.onDestroy runs
            // last.
            map.clear();
        }

        if (mapView != null) {
            mapView.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false leaves the map's default marker-click handling in place.
        return false;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Tapping an open info window closes it.
        if (marker.isInfoWindowShown()) {
            marker.hideInfoWindow();
        }
    }

    @Override
    public void onMapLoaded() {
        afterMapLoaded();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {

    }

    @Override
    protected void setMapType(int type) {

        // Only 1 selects satellite; any other value falls back to the normal map.
        if (type == 1) {
            map.setMapType(AMap.MAP_TYPE_SATELLITE); // 卫星地图
        } else {
            map.setMapType(AMap.MAP_TYPE_NORMAL); // 普通地图
        }

    }

    @Override
    protected void drawFence() {
        if (fence == null) return;

        // Shape type 1 is a circle centred on the fence's lat/lng, 2 a polygon from shape_param;
        // any other type draws nothing.
        if (fence.getShape_type() == 1) {
            LatLng fenceCenterPoint = new LatLng(fence.getLat(), fence.getLng());


            // This centre icon is not kept in a field; map.clear in onDestroy removes it with the
            // rest.
            map.addMarker(new MarkerOptions()
                    .position(fenceCenterPoint)
                    .draggable(false)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.fence_icon))
                    .anchor(0.5f, 0.5f));
            // 电子栅栏圆
            map.addCircle(new CircleOptions()
                    .center(fenceCenterPoint)
                    .radius(fence.getRadius())
                    .strokeWidth(2)
                    .strokeColor(0xff34884f)
                    .fillColor(0x10000000));

            // 调整视图
            fitCircleBounds(fenceCenterPoint, fence.getRadius());
        } else if (fence.getShape_type() == 2) {

            ArrayList<LatLng> ployLatLngs = new ArrayList<>();
            // Points are separated by ';' and each is "lng,lat", e.g. "116.40,39.90;116.41,39.91"
            // gives LatLng(39.90, 116.40) and LatLng(39.91, 116.41). A point without a comma
            // throws ArrayIndexOutOfBoundsException and a non-number throws NumberFormatException,
            // neither caught here.
            String[] polys = fence.getShape_param().split(";");
            for (int i = 0; i < polys.length; i++) {
                String[] ployItem = polys[i].split(",");
                ployLatLngs.add(new LatLng(Double.valueOf(ployItem[1]), Double.valueOf(ployItem[0])));
            }

            // 根据多边形适配地图SCALE
            fitPolygonBounds(ployLatLngs);

            // Uses the same parsed points as the fit, so the drawn outline matches the bounds; its
            // stroke is 3 wide against 2 for the circle.
            polygonOptions = new PolygonOptions().addAll(ployLatLngs).fillColor(0x10000000).strokeColor(0xff34884f).strokeWidth(3); // 边框宽度
            map.addPolygon(polygonOptions);
        }
    }
}
