// Shared location source of the map SDK stand-ins (AMap, Baidu, Tencent, Google location are not served here).
package standin.map;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Reads the phone's position from Android's LocationManager for a location client: the last
 * known fix at start, then every update of the enabled providers, on the main thread.
 */
public final class LocationFeed implements LocationListener {
    /** Receives each WGS-84 fix. */
    public interface Sink {
        void onLocation(Location location);
    }

    private final Context context;
    private final Sink sink;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean running;

    public LocationFeed(Context context, Sink sink) {
        this.context = context.getApplicationContext();
        this.sink = sink;
    }

    public boolean isRunning() {
        return running;
    }

    public void start(long intervalMs) {
        if (running) return;
        running = true;
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return;
        Location best = null;
        for (String provider : lm.getProviders(true)) {
            if (LocationManager.PASSIVE_PROVIDER.equals(provider)) continue;
            // A provider that throws, for example without location permission, is skipped and
            // nothing reports the failure, whereas the SDK location clients hand back a result
            // carrying an error code.
            try {
                lm.requestLocationUpdates(provider, Math.max(0, intervalMs), 0, this, Looper.getMainLooper());
                Location last = lm.getLastKnownLocation(provider);
                if (last != null && (best == null || last.getTime() > best.getTime())) best = last;
            } catch (RuntimeException e) {
                // provider without permission or gone: the others still report
            }
        }
        if (best != null) {
            final Location first = best;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (running) sink.onLocation(first);
                }
            });
        }
    }

    public void stop() {
        if (!running) return;
        running = false;
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm != null) lm.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        if (running) sink.onLocation(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
