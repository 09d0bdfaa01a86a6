// Stand-in for the Tencent location SDK (not served here): reads Android's LocationManager.
package com.tencent.map.geolocation;

import android.content.Context;
import android.location.Location;

import java.util.HashMap;
import java.util.Map;

import standin.map.LocationFeed;
import standin.map.MapMath;

public final class TencentLocationManager {
    private static TencentLocationManager instance;
    private final Context context;
    private final Map<TencentLocationListener, LocationFeed> feeds = new HashMap<TencentLocationListener, LocationFeed>();

    private TencentLocationManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized TencentLocationManager getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) instance = new TencentLocationManager(context);
        return instance;
    }

    /** Returns 0: the listener hears each fix, in GCJ-02, on the main thread. */
    public int requestLocationUpdates(TencentLocationRequest request, final TencentLocationListener listener) {
        removeUpdates(listener);
        LocationFeed feed = new LocationFeed(context, new LocationFeed.Sink() {
            @Override
            public void onLocation(final Location l) {
                final double[] g = MapMath.wgsToGcj(l.getLatitude(), l.getLongitude());
                // The error is always 0 and the reason always "OK" in this stub, and
                // onStatusUpdate is never called, unlike the Tencent SDK, which reports failed
                // fixes and status changes.
                listener.onLocationChanged(new TencentLocation() {
                    public double getLatitude() {
                        return g[0];
                    }

                    public double getLongitude() {
                        return g[1];
                    }

                    public float getAccuracy() {
                        return l.getAccuracy();
                    }

                    public long getTime() {
                        return l.getTime();
                    }
                }, 0, "OK");
            }
        });
        feeds.put(listener, feed);
        feed.start(request.getInterval());
        return 0;
    }

    public void removeUpdates(TencentLocationListener listener) {
        LocationFeed f = feeds.remove(listener);
        if (f != null) f.stop();
    }
}
