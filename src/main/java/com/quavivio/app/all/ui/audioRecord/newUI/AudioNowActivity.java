/*
 * Screen with a progress bar for one voice group, whose id arrives through the start helper.
 * onCreate binds the view, registers a receiver for the two voice flag actions, reads the group id
 * and adds a NowActivityListener to the IM client; onDestroy undoes the registration and the
 * listener. Pausing stops the shared voice player.
 */
package com.quavivio.app.all.ui.audioRecord.newUI;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.ProgressBar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.quavivio.app.all.R;
import com.quavivio.app.all.ui.base.BaseActivity;
import com.goomeim.client.ImClient;
import com.goomeim.widget.chatrow.ChatRowVoicePlayer;

public class AudioNowActivity extends BaseActivity {

    /**
     * The key is private, so start is the way to pass the group id to this screen.
     */
    private static final String EXTRA_GROUP_ID_KEY = "EXTRA_GROUP_ID";

    @BindView(R.id.audio_now_progress)
    ProgressBar mProgressBar;
    /**
     * 语音录音开启、关闭的广播
     */
    private BroadcastReceiver stateReceiver = new NowStateReceiver(this);
    private NowActivityListener nowListener;
    long groupId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_now);
        ButterKnife.bind(this);
        registerStateReceiver();


        // loadGroup runs after the receiver is registered, so the IM listener is added last.
        loadGroup();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterStateReceiver();
        // nowListener is set in loadGroup during onCreate, so it is present here.
        ImClient.getInstance().removeCallback(nowListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The player is shared, so playback is stopped whenever the screen leaves the foreground.
        ChatRowVoicePlayer.getInstance().stop();
    }

    private void loadGroup() {
        // A missing extra gives group id 0.
        groupId = getIntent().getLongExtra(EXTRA_GROUP_ID_KEY, 0L);
        nowListener = new NowActivityListener(this);
        ImClient.getInstance().addCallback(nowListener);
    }

    private void registerStateReceiver() {
        if (stateReceiver != null) {
            IntentFilter iF = new IntentFilter();
            iF.addAction("CAROL_VOICE_OPEN_FLAG");
            iF.addAction("CAROL_VOICE_CLOSE_FLAG");
            registerReceiver(stateReceiver, iF);
        }
    }

    private void unregisterStateReceiver() {
        if (stateReceiver != null) {
            unregisterReceiver(stateReceiver);
        }
    }
    public static void start(Activity activity, long gid) {
        Intent intent = new Intent(activity, AudioNowActivity.class);
        intent.putExtra(AudioNowActivity.EXTRA_GROUP_ID_KEY, gid);
        activity.startActivity(intent);
    }
}
