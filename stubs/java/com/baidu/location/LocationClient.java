// Stand-in for the Baidu location SDK (not served here): reads Android's LocationManager.
package com.baidu.location;

import android.content.Context;
import android.location.Location;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.map.LocationFeed;
import standin.map.MapMath;

public class LocationClient {
    private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<BDLocationListener>();
    private final LocationFeed feed;
    private LocationClientOption option = new LocationClientOption();

    public LocationClient(Context context) {
        feed = new LocationFeed(context, new LocationFeed.Sink() {
            @Override
            public void onLocation(Location l) {
                BDLocation b = new BDLocation();
                double[] p = {l.getLatitude(), l.getLongitude()};
                if (!"wgs84".equalsIgnoreCase(option.getCoorType())) p = MapMath.wgsToGcj(p[0], p[1]);
                if ("bd09ll".equalsIgnoreCase(option.getCoorType())) p = MapMath.gcjToBd(p[0], p[1]);
                b.setLatitude(p[0]);
                b.setLongitude(p[1]);
                b.setRadius(l.getAccuracy());
                b.setSatelliteNumber(l.getExtras() == null ? 0 : l.getExtras().getInt("satellites"));
                for (BDLocationListener listener : listeners) listener.onReceiveLocation(b);
                if (option.getScanSpan() < 1000) feed.stop();
            }
        });
    }

    public void registerLocationListener(BDLocationListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        feed.start(option.getScanSpan());
    }

    public void stop() {
        feed.stop();
    }

    public boolean isStarted() {
        return feed.isRunning();
    }
}
