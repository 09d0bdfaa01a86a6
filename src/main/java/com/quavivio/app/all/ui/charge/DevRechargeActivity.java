/*
 * Launches the single-card recharge screen as this subclass, passing the device under
 * "ARG_PARAM_DEVICE".
 */
package com.quavivio.app.all.ui.charge;

import android.content.Context;
import android.content.Intent;

import com.quavivio.app.all.model.bean.DeviceInfo;
import com.quavivio.app.all.ui.cardRecharge.CardSingleRechargeActivity;

/** The recharge of one device opened from a map's info window: the renewal of its SIM card. */
public class DevRechargeActivity extends CardSingleRechargeActivity {

    /** newTask: started from outside an activity (a new task). */
    public static void start(Context context, DeviceInfo device, boolean newTask) {
        Intent intent = new Intent(context, DevRechargeActivity.class).putExtra("ARG_PARAM_DEVICE", device);
        // Android requires FLAG_ACTIVITY_NEW_TASK when startActivity is called from a context that
        // is not an activity.
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
