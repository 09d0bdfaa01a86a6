/*
 * Registered as a push broadcast receiver but ignores every broadcast it receives.
 */
package com.quavivio.app.all.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class JpushReceiver extends BroadcastReceiver {
	@Override
    public void onReceive(Context context, Intent intent) {
    }
}
