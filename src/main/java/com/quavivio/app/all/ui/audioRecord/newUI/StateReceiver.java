/*
 * Reacts to broadcasts about the device whose userId extra equals the activity's groupId: the open
 * action sets STATE_RECORDING, and the close action sets STATE_CLOSED and dismisses the progress
 * dialog. The views and the list are refreshed after any matching broadcast, even one with another
 * action that changed no state.
 */
package com.quavivio.app.all.ui.audioRecord.newUI;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** The device of the room started or stopped recording: the banner and the button follow. */
class StateReceiver extends BroadcastReceiver {
    private final AudioListActivity activity;

    StateReceiver(AudioListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing userId extra reads as 0, so it matches only a groupId of 0.
        if (intent == null || intent.getLongExtra("userId", 0) != activity.groupId) {
            return;
        }
        if ("CAROL_VOICE_OPEN_FLAG".equals(intent.getAction())) {
            activity.recordState = AudioListActivity.STATE_RECORDING;
        } else if ("CAROL_VOICE_CLOSE_FLAG".equals(intent.getAction())) {
            activity.recordState = AudioListActivity.STATE_CLOSED;
            activity.dismissProgressDialog();
        }
        activity.updateStateViews();
        activity.scheduleAdapterRefresh();
    }
}
