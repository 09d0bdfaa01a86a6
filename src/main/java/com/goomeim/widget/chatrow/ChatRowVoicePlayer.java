package com.goomeim.widget.chatrow;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.quavivio.app.all.ui.audioRecord.newUI.AudioListAdapter;

/**
 * Plays one voice clip at a time (a new one stops the one playing), telling its listener how far
 * it has played, in percent, and when it has played to its end.
 */
public class ChatRowVoicePlayer {
    /** Hears how a clip plays. */
    public interface PlayListener {
        void onProgress(int percent);

        void onFinished();
    }

    /** Whether a clip is playing. */
    public static boolean isPlaying;

    private static ChatRowVoicePlayer instance;

    private final Handler main = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private PlayListener listener;

    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            if (player != null && isPlaying) {
                int duration = player.getDuration();
                if (listener != null && duration > 0) {
                    listener.onProgress(player.getCurrentPosition() * 100 / duration);
                }
                main.postDelayed(this, 100);
            }
        }
    };

    public static synchronized ChatRowVoicePlayer getInstance() {
        if (instance == null) {
            instance = new ChatRowVoicePlayer();
        }
        return instance;
    }

    /** Plays the recording's sound (its local file, else its address). */
    public void play(AudioListAdapter.AudioItem item, PlayListener listener) {
        stop();
        this.listener = listener;
        player = new MediaPlayer();
        try {
            player.setDataSource(item.getSource());
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    PlayListener done = ChatRowVoicePlayer.this.listener;
                    stop();
                    if (done != null) {
                        done.onProgress(100);
                        done.onFinished();
                    }
                }
            });
            player.prepare();
            player.start();
            isPlaying = true;
            main.post(progress);
        } catch (Exception e) {
            e.printStackTrace();
            stop();
        }
    }

    public void stop() {
        main.removeCallbacks(progress);
        isPlaying = false;
        listener = null;
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
