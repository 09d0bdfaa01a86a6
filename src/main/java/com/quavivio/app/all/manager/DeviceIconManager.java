/*
 * Caches one marker icon per car drawable in a sparse array keyed by resource id. Each icon is
 * built by inflating the car layout, setting the drawable and rendering the view to a bitmap
 * descriptor. loadIcon answers synchronously from the cache and rebuilds only a missing or
 * recycled entry.
 */
package com.quavivio.app.all.manager;

import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.R;
import com.quavivio.app.all.bean.DeviceState;
import com.quavivio.app.all.model.bean.DeviceInfo;

/**
 * The AMap marker icons of the devices: a car coloured by the device's state (running green,
 * stopped blue, else grey), drawn once per colour from the layout car.
 */
public class DeviceIconManager {

    public interface IconCallback {
        void onResult(Object icon);
    }

    private static DeviceIconManager instance;
    private final SparseArray<BitmapDescriptor> icons = new SparseArray<BitmapDescriptor>();

    public static synchronized DeviceIconManager getInstance() {
        if (instance == null) {
            instance = new DeviceIconManager();
        }
        return instance;
    }

    /** Hands the BitmapDescriptor of info's icon to callback (on the caller's thread). */
    public void loadIcon(DeviceInfo info, IconCallback callback) {
        // For example, a running device gets car_green; any state other than running or stop falls
        // to car_gray.
        int res = info.getState() == DeviceState.STATE_RUNNING ? R.drawable.car_green
                : info.getState() == DeviceState.STATE_STOP ? R.drawable.car_blue : R.drawable.car_gray;
        BitmapDescriptor icon = icons.get(res);
        // A recycled bitmap can no longer be drawn, so its entry is rebuilt rather than reused.
        if (icon == null || icon.getBitmap().isRecycled()) {
            // Uses the application object as context, so AllOnlineApp.mApp must be set before the
            // first load.
            View view = LayoutInflater.from(AllOnlineApp.mApp).inflate(R.layout.car, null);
            ((ImageView) view.findViewById(R.id.car_iv)).setImageResource(res);
            icon = BitmapDescriptorFactory.fromView(view);
            icons.put(res, icon);
        }
        callback.onResult(icon);
    }
}
