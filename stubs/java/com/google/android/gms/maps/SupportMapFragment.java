// Stand-in for Google Maps (the served 17.0.0 fragment is an AndroidX one): a support-library fragment holding the map.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import standin.map.MapSurface;

public class SupportMapFragment extends Fragment {
    private MapSurface surface;
    private GoogleMap map;

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    private GoogleMap map() {
        if (map == null) {
            surface = new MapSurface(getActivity());
            surface.setLogo("Google");
            surface.setZoomRange(2, 21);
            map = new GoogleMap(surface);
        }
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        map();
        if (surface.getParent() != null) ((ViewGroup) surface.getParent()).removeView(surface);
        return surface;
    }

    /** The map, once the fragment is attached; null before. */
    public GoogleMap getMap() {
        return getActivity() == null ? null : map();
    }

    /** Hands the map to the callback on the main thread. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // If the fragment is detached when this runs, the callback is dropped, whereas
                // Google Maps keeps it until the map is ready.
                if (getActivity() != null) callback.onMapReady(map());
            }
        });
    }

    @Override
    public void onDestroyView() {
        if (map != null) map.setMyLocationEnabled(false);
        super.onDestroyView();
    }
}
