// Stand-in for Google Play services location (not served here): reads Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import standin.map.LocationFeed;

public class FusedLocationProviderClient {
    private static final Map<LocationListener, LocationFeed> FEEDS = new HashMap<LocationListener, LocationFeed>();
    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The listener hears each fix on the main thread. */
    public void requestLocationUpdates(LocationRequest request, final LocationListener listener, Looper looper) {
        removeLocationUpdates(listener);
        LocationFeed feed = new LocationFeed(context, new LocationFeed.Sink() {
            @Override
            public void onLocation(Location location) {
                listener.onLocationChanged(location);
            }
        });
        FEEDS.put(listener, feed);
        // Only the interval is read and the looper is ignored; Play services uses the whole
        // request and calls back on that looper.
        feed.start(request.getInterval());
    }

    public void removeLocationUpdates(LocationListener listener) {
        LocationFeed f = FEEDS.remove(listener);
        if (f != null) f.stop();
    }
}
