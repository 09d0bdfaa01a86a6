/*
 * Finishes AudioNowActivity when a CAROL_VOICE_CLOSE_FLAG broadcast carries its groupId in the
 * userId extra. A missing extra reads as 0, and other actions or ids are ignored.
 */
package com.quavivio.app.all.ui.audioRecord.newUI;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** The device stopped recording: the live screen closes. */
class NowStateReceiver extends BroadcastReceiver {
    private final AudioNowActivity activity;

    NowStateReceiver(AudioNowActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("CAROL_VOICE_CLOSE_FLAG".equals(intent.getAction())
                && intent.getLongExtra("userId", 0) == activity.groupId) {
            activity.finish();
        }
    }
}
