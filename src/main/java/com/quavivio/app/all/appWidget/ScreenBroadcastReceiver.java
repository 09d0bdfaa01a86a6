/*
 * Sets the shared refreshStopped flag on screen off. On screen on it clears the flag and starts
 * WidgetUpdateStateService again. Every other action is ignored.
 */
package com.quavivio.app.all.appWidget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Pauses the widget's state polling while the screen is off and resumes it when it comes on.
 */
public class ScreenBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            com.quavivio.app.all.AppState.refreshStopped = true;
        } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            com.quavivio.app.all.AppState.refreshStopped = false;
            context.startService(new Intent(context, WidgetUpdateStateService.class));
        }
    }
}
