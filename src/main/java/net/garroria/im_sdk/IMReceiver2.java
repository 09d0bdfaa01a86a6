/*
 * Broadcast receiver whose onReceive does nothing, so every broadcast it receives is ignored.
 */
package net.garroria.im_sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IMReceiver2 extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
