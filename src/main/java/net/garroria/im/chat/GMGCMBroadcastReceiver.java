/*
 * Forwards each received broadcast to GMGCMListenerService as a wakeful start.
 */
package net.garroria.im.chat;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives a GCM push and hands it, holding a wake lock, to {@link GMGCMListenerService}, which
 * releases the lock through completeWakefulIntent when it is done.
 */
public class GMGCMBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The copy keeps the push's action and extras, and setting the component makes it an
        // explicit intent for the listener service.
        Intent service = new Intent(intent);
        service.setComponent(new ComponentName(context, GMGCMListenerService.class));
        startWakefulService(context, service);
    }
}
