/*
 * A bare Android service with no binding: onBind always returns null, so clients can only start
 * and stop it.
 */
package com.quavivio.app.all.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The app's background service while a user is logged in; logout stops it. Nothing in this
 * version starts it, so it holds no work of its own.
 */
public class CarOnlineAppService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
