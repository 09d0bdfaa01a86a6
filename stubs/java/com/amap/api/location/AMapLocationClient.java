// Stand-in for the AMap location SDK (not served here): reads Android's LocationManager.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;

import standin.map.LocationFeed;
import standin.map.MapMath;

public class AMapLocationClient {
    private final LocationFeed feed;
    private AMapLocationListener listener;
    private AMapLocationClientOption option = new AMapLocationClientOption();

    public AMapLocationClient(Context context) {
        feed = new LocationFeed(context, new LocationFeed.Sink() {
            @Override
            public void onLocation(Location l) {
                if (listener == null) return;
                double[] g = MapMath.wgsToGcj(l.getLatitude(), l.getLongitude());
                AMapLocation a = new AMapLocation(l);
                a.setLatitude(g[0]);
                a.setLongitude(g[1]);
                listener.onLocationChanged(a);
            }
        });
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void unRegisterLocationListener(AMapLocationListener listener) {
        if (this.listener == listener) this.listener = null;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void startLocation() {
        // Only the option's interval is used; the SDK's client also acts on the option's other
        // settings.
        feed.start(option.getInterval());
    }

    public void stopLocation() {
        feed.stop();
    }

    public boolean isStarted() {
        return feed.isRunning();
    }

    public void onDestroy() {
        feed.stop();
        listener = null;
    }
}
