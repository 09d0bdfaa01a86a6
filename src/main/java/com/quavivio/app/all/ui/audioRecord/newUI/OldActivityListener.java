/*
 * Player listener for AudioOldActivity: each progress percentage is written to its bar, and the
 * end of playback leaves the bar where it stopped.
 */
package com.quavivio.app.all.ui.audioRecord.newUI;

import com.goomeim.widget.chatrow.ChatRowVoicePlayer;

/** The bar shows how far the recording has played. */
class OldActivityListener implements ChatRowVoicePlayer.PlayListener {
    private final AudioOldActivity activity;

    OldActivityListener(AudioOldActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgress(int percent) {
        activity.mProgressBar.setProgress(percent);
    }

    @Override
    public void onFinished() {
    }
}
