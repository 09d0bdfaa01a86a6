/*
 * Service that does no work when started, asks not to be restarted after being killed
 * (START_NOT_STICKY) and allows no binding.
 */
package net.garroria.im_sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class IMService2 extends Service {

    public static String logTag = IMService2.class.getSimpleName();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
