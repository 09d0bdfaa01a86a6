/*
 * Opens AudioNowActivity with the list screen's groupId, so the live screen follows the same
 * device room.
 */
package com.quavivio.app.all.ui.audioRecord.newUI;

import android.view.View;

/** The live banner's play button: listen to the recording as it comes. */
class NowPlayListener implements View.OnClickListener {
    private final AudioListActivity activity;

    NowPlayListener(AudioListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        AudioNowActivity.start(activity, activity.groupId);
    }
}
