/*
 * Serves AudioNowActivity both as IM callback and as player listener. Each received voice message
 * addressed to the activity's groupId is played through the shared ChatRowVoicePlayer, and the
 * player's progress percentages drive the activity's bar.
 */
package com.quavivio.app.all.ui.audioRecord.newUI;

import com.goomeim.client.ImClient;
import com.goomeim.widget.chatrow.ChatRowVoicePlayer;

import net.garroria.im.chat.GMConstant;
import net.garroria.im.chat.GMMessage;

import java.util.List;

/** Each new clip of the device's room plays as it arrives; the bar shows how far. */
class NowActivityListener implements ImClient.Callback, ChatRowVoicePlayer.PlayListener {
    private final AudioNowActivity activity;

    NowActivityListener(AudioNowActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onMessageReceived(List<GMMessage> messages) {
        for (final GMMessage m : messages) {
            if (m.getTo() == activity.groupId && m.getBodyType() == GMConstant.MsgBodyType.VOICE) {
                // Playback and the bar are handled in a post to the UI thread, and the destroyed
                // check is made when the post runs, not when the message arrives.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isDestroyed()) {
                            activity.mProgressBar.setProgress(0);
                            ChatRowVoicePlayer.getInstance().play(new AudioListAdapter.AudioItem(m), NowActivityListener.this);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onProgress(int percent) {
        activity.mProgressBar.setProgress(percent);
    }

    /**
     * Nothing happens at the end of a clip: the bar stays at its last percentage until the next
     * clip resets it to 0.
     */
    @Override
    public void onFinished() {
    }
}
