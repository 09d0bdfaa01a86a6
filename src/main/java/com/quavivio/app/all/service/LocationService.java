/*
 * Binding is refused, because onBind returns null, so the service can only be started and stopped,
 * and it does no work of its own.
 */
package com.quavivio.app.all.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The background location service of the logged-in user; logout stops it. Nothing in this
 * version starts it (the map screens locate through their map engines' own clients).
 */
public class LocationService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
