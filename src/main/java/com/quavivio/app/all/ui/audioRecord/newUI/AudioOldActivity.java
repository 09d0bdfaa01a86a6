/*
 * Plays one audio item handed over in the static pendingItem field, which start sets before
 * launching the screen. onCreate binds the progress bar and, for an item that is not the user's
 * own message, starts the shared voice player with an OldActivityListener. Pausing stops playback.
 */
package com.quavivio.app.all.ui.audioRecord.newUI;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ProgressBar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.quavivio.app.all.R;
import com.goomeim.widget.chatrow.ChatRowVoicePlayer;

public class AudioOldActivity extends AppCompatActivity {

    private static final String EXTRA_MSG_KEY = "EXTRA_MSG";

    @BindView(R.id.audio_old_progress)
    ProgressBar mProgressBar;

    /**
     * Static hand-off from start to onCreate; nothing here clears it, so it keeps the last item
     * passed to start.
     */
    public static AudioListAdapter.AudioItem pendingItem;

    public static void start(Activity activity, AudioListAdapter.AudioItem item) {
        Intent intent = new Intent(activity, AudioOldActivity.class);
        pendingItem = item;
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_old);
        ButterKnife.bind(this);
        loadProgress();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ChatRowVoicePlayer.getInstance().stop();
    }

    private void loadProgress() {
        AudioListAdapter.AudioItem audioItem = pendingItem;
        // A null item or one of the user's own messages leaves the progress bar idle and plays
        // nothing.
        if (audioItem != null && !audioItem.isOwnMessage()) {
            // The bar's range is set to 0..100 before playback begins.
            mProgressBar.setMax(100);
            ChatRowVoicePlayer.getInstance()
                    .play(audioItem, new OldActivityListener(this));
        }
    }
}
