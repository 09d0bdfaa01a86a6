/*
 * Opens the SMS composer to send a device's SIM card the text the device wakes on.
 */
package com.quavivio.app.all.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.quavivio.app.all.DeviceManager;
import com.quavivio.app.all.bean.Device;
import com.quavivio.app.framework.util.StringUtils;

/** Takes the user to what a device needs done outside the app. */
public class DeviceNavigator {

    /**
     * A device that sleeps until woken takes new settings only when awake: opens the SMS composer
     * with the wake-up message to the device's SIM card.
     */
    public static void wakeUp(Activity activity, String imei) {
        Device device = DeviceManager.getInstance().getDevice(imei);
        // Returns quietly when there is no screen, the IMEI is unknown to DeviceManager, or the
        // device has no phone number.
        if (activity == null || device == null || StringUtils.isEmpty(device.phone)) {
            return;
        }
        // SENDTO with an smsto link opens the composer already addressed, and sms_body fills in
        // the text; the user still sends it.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + device.phone));
        intent.putExtra("sms_body", "WAKEUP#");
        // Without an app that handles SMS the tap does nothing and the app does not crash.
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // no SMS app
        }
    }
}
