/*
 * A map screen that shows nearby workers as markers. onCreate builds the map and marker icons,
 * registers with the shared ActivityService and requests a Paint for tabTag. callback tells
 * replies apart by request id. A Paint reply replaces the markers, moves the camera to fit them,
 * then requests nearby people around the session location with pageSize as the count. Marker taps
 * are consumed. The camera's zoom is tracked so that a single marker is shown at the user's last
 * zoom.
 */
package com.quavivio.app.all.tabservice;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.quavivio.app.all.AppSession;
import com.quavivio.app.all.R;
import com.quavivio.app.all.activity.ExMapActivity;
import com.quavivio.app.all.bean.Paint;
import com.quavivio.app.all.bean.PeopleForAct;
import com.quavivio.app.all.bean.PeopleForActRect;
import com.quavivio.app.all.service.ActivityService;
import com.quavivio.app.framework.app.Result;

import java.util.ArrayList;

public class TabNativeActActivity extends ExMapActivity implements
        View.OnClickListener, AMap.InfoWindowAdapter, AMap.OnCameraChangeListener,
        AMap.OnMarkerClickListener, ActivityService.RequestCallback {
    /**
     * At most one info marker exists: showInfoMarker replaces it, and clearInfoMarker removes it.
     */
    private Marker infoMarker;
    private BitmapDescriptor infoMarkerIcon;

    private TextView titleView;
    private String tabTag = "t_autopartscorp";
    private String categoryKey = "autopartscorp";
    /**
     * Ids returned by the service for the two requests, compared with callbackCode to route each
     * reply.
     */
    private int pendingRequestId;
    private int nearbyRequestId;
    private ActivityService requestService;

    private final int pageSize = 3;

    private BitmapDescriptor carMarkerIcon;

    /**
     * Markers from the latest Paint reply; they are removed from the map before the next set is
     * drawn.
     */
    private ArrayList<Marker> nearbyMarkers = new ArrayList<Marker>();

    /**
     * Starts at 18 and follows onCameraChange. It is used to center on a lone marker.
     */
    private float zoomLevel = 18;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.native_activity_layout);
        // The map view gets its lifecycle onCreate with the saved state before initMap reads the
        // map from it.
        mapView.onCreate(savedInstanceState);
        initMap();

        // The callback is registered before the first request, so the reply to that request
        // reaches this screen.
        requestService = ActivityService.getInstance(this);
        requestService.addCallback(this);
        requestNearby();
    }

    @Override
    protected void onDestroy() {
        // the service outlives this screen: a later reply must not reach it
        requestService.removeCallback(this);
        super.onDestroy();
    }

    protected void initMap() {
        aMap = mapView.getMap();
        findViewById(R.id.header_back).setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.header_title);
        titleView.setText("附近安装师傅");
        aMap.setOnCameraChangeListener(this);
        aMap.setOnMarkerClickListener(this);
        aMap.setInfoWindowAdapter(this);

        // Both icons are built once from inflated layouts and reused for every marker; the car
        // image is filled with a plain black color resource.
        View infowindow = LayoutInflater.from(this).inflate(
                R.layout.nothing, null);
        infoMarkerIcon = BitmapDescriptorFactory.fromView(infowindow);
        View carView = LayoutInflater.from(this).inflate(R.layout.car, null);
        ImageView carIv = (ImageView) carView.findViewById(R.id.car_iv);
        carIv.setImageResource(R.color.black);
        carMarkerIcon = BitmapDescriptorFactory.fromView(carView);

    }


    public void requestNearby() {
        // hashCode() tags the caller, and the returned id is kept so callback can recognise the
        // reply.
        pendingRequestId = requestService.requestPaint(hashCode(), tabTag, "GOOGLE");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_back:
                finish();
                break;
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning true consumes the tap, so the map skips its default tap handling for the
        // marker.
        return true;
    }



    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    @Override
    public void callback(int callbackCode, Result result) {
        // A status of -10 shows the network-error toast and ends handling before any request id is
        // checked.
        if (result.statusCode == -10) {
            Toast.makeText(this, getString(R.string.network_error),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (callbackCode == pendingRequestId) {
            if (null != result && result.success) {
                if (null != result.mResult
                        && result.mResult instanceof Paint) {
                    Paint paint = (Paint) result.mResult;
                    if (null != paint) {
                        showNearbyMarkers(paint);
                    }
                }
            }
        } else if (callbackCode == nearbyRequestId) {
            if (null != result && result.success) {
                if (null != result.mResult
                        && result.mResult instanceof PeopleForActRect) {
                    PeopleForActRect rect = (PeopleForActRect) result.mResult;
                    if (null != rect) {
                    }
                }
            }
        }
    }

    /**
     * Does nothing if the position or bundle is missing. Otherwise it swaps the old info marker
     * for a new one: anchor (0.5,1) puts the icon's bottom center on the point, zIndex 7 layers
     * it, and the bundle travels with the marker through setObject.
     */
    private void showInfoMarker(LatLng ll, Bundle bundle) {
        if (ll == null || bundle == null) {
            return;
        }
        if (null != infoMarker) {
            if (infoMarker.isInfoWindowShown()) {
                infoMarker.hideInfoWindow();
            }
            infoMarker.remove();
            infoMarker = null;
        }
        MarkerOptions markerOption = new MarkerOptions().position(ll)
                .icon(infoMarkerIcon).draggable(false).anchor(0.5f, 1f)
                .zIndex(7f);
        infoMarker = aMap.addMarker(markerOption);

        infoMarker.setObject(bundle);
        infoMarker.showInfoWindow();
    }

    private void clearInfoMarker() {
        if (null != infoMarker) {
            if (infoMarker.isInfoWindowShown()) {
                infoMarker.hideInfoWindow();
            }
            infoMarker.remove();
            infoMarker = null;
        }
    }

    /**
     * 添加车辆Marker
     */
    private void showNearbyMarkers(Paint paint) {
        // An empty or missing list returns early, leaving the previous markers on the map and
        // sending no nearby request.
        if (null == paint) {
            return;
        }
        ArrayList<PeopleForAct> people = paint.getData();
        if (null == people || 0 == people.size()) {
            return;
        }
        if (null == nearbyMarkers) {
            nearbyMarkers = new ArrayList<Marker>();
        }
        for (Marker temp : nearbyMarkers) {
            temp.remove();
        }
        nearbyMarkers.clear();

        // Two or more people: the camera fits the bounds of every marker with 50 px padding. One
        // person: the camera centers on that person at the current zoomLevel.
        if(people.size()>1) {
            LatLngBounds.Builder latBuilder = new LatLngBounds.Builder();
            // The outer loop runs once, with j = 0.
            for (int j = 0; j < 1; j++) {
                for (int i = 0; i < people.size(); i++) {
                    addNearbyMarker(people.get(i), latBuilder, j);
                }
            }
            LatLngBounds bounds = latBuilder.build();
            aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
        }else{
            PeopleForAct p = people.get(0);
            addNearbyMarker(p,null,0);

            aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(p.getLat(),p.getLng()),zoomLevel));
        }

        // Each Paint reply that draws markers sends exactly one nearby-people request, centred on
        // the session's stored position.
        nearbyRequestId = requestService.requestNearbyPeople(hashCode(), categoryKey, "GOOGLE", AppSession.getInstance().getLat(), AppSession.getInstance().getLng(), pageSize);
    }


    private void addNearbyMarker(PeopleForAct p, LatLngBounds.Builder latBuilder,
                                 int i) {

        // If the car icon was never built, no marker is added and the bounds builder is left
        // unchanged.
        if (carMarkerIcon != null) {
            double carLat = p.getLat();
            double carLng = p.getLng();
            LatLng pos = new LatLng(carLat, carLng);
            if (latBuilder != null)
                latBuilder.include(pos);
            // Anchor (0.5,0.5) centers the icon on the worker's position.
            MarkerOptions markerOption = new MarkerOptions().position(pos)
                    .icon(carMarkerIcon)
                    .draggable(false).anchor(0.5f, 0.5f);
            Marker m = aMap.addMarker(markerOption);
            nearbyMarkers.add(m);

        }
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        zoomLevel = cameraPosition.zoom;
    }

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
    }
}
