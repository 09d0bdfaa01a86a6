/*
 * Plays voice clips through a single shared MediaPlayer, one at a time. A 100 ms main-thread loop
 * reports progress as a percentage. play(item, listener) is the base path: it stops any current
 * clip, prepares and starts a new one, and on completion calls the listener. play(position) builds
 * on it for a chat list. It reads the message from the adapter, marks it listened to in its ext,
 * and when it finishes tells the VoicePlayListener and plays the next unheard incoming voice
 * message. setAudioStreamType can move a playing clip to another stream by rebuilding the player
 * at the same position.
 */
package com.goomeim.widget.chatrow;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.goomeim.adapter.ChatMessageAdapter;
import com.goomeim.chat.VoicePlayListener;
import com.goomeim.utils.ChatUtils;
import com.quavivio.app.all.ui.audioRecord.newUI.AudioListAdapter;

import net.garroria.im.chat.GMConstant;
import net.garroria.im.chat.GMMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays one voice clip at a time (a new one stops the one playing), telling its listener how far
 * it has played, in percent, and when it has played to its end. In a chat's message list it plays
 * a voice row and then, one after another, the unheard voice messages that came after it.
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
    /**
     * The current clip's listener; stop() clears it, so a clip that is replaced never reports that
     * it finished.
     */
    private PlayListener listener;
    private ChatMessageAdapter adapter;
    private VoicePlayListener playListener;
    private int streamType = AudioManager.STREAM_MUSIC;
    /** While a clip is being moved to another stream, no other change is taken. */
    private boolean streamTypeLocked;
    /**
     * The last data source played, kept so that a stream change can load the same clip again.
     */
    private String source;

    /**
     * Runs on the main thread every 100 ms while a clip plays. For example, position 1500 ms of a
     * 6000 ms clip gives 1500 * 100 / 6000 = 25. A duration of zero or less skips the report,
     * which avoids dividing by zero.
     */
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
        // Releases any clip already playing and drops its listener, so only the new clip's
        // listener is ever called.
        stop();
        this.listener = listener;
        player = new MediaPlayer();
        try {
            player.setAudioStreamType(streamType);
            source = item.getSource();
            player.setDataSource(source);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // The listener is captured before stop(), because stop() sets it to null. The
                    // 100 is sent on purpose so the UI ends full even if the last tick came
                    // earlier.
                    PlayListener done = ChatRowVoicePlayer.this.listener;
                    stop();
                    if (done != null) {
                        done.onProgress(100);
                        done.onFinished();
                    }
                }
            });
            // A synchronous prepare, so the clip is ready before start(). Any failure on the way,
            // such as a bad source, is logged and ends in stop(); the listener is never told.
            player.prepare();
            player.start();
            isPlaying = true;
            main.post(progress);
        } catch (Exception e) {
            e.printStackTrace();
            stop();
        }
    }

    /** The message list whose voice rows play here. */
    public void setAdapter(ChatMessageAdapter adapter) {
        this.adapter = adapter;
    }

    /** Hears that a voice row of the list has played to its end. */
    public void setPlayListener(VoicePlayListener playListener) {
        this.playListener = playListener;
    }

    /**
     * Plays the voice message at position of the list and marks it listened to; at its end the
     * list's listener hears it, and the next unheard incoming voice after it plays.
     */
    public void play(final int position) {
        // Nothing plays if there is no adapter, the position has no message, or the message is not
        // a voice message.
        final GMMessage message = adapter == null ? null : adapter.getMessage(position);
        if (message == null || message.getBodyType() != GMConstant.MsgBodyType.VOICE) {
            return;
        }
        // Marked before playing, so nextUnheard will not choose this message again when it
        // finishes.
        markListened(message);
        play(new AudioListAdapter.AudioItem(message), new PlayListener() {
            @Override
            public void onProgress(int percent) {
            }

            @Override
            public void onFinished() {
                // The next position is taken before the list's listener is called. For example, if
                // 3 finished, 4 is an outgoing voice and 5 is an unheard incoming voice, then 5
                // plays next. A result of -1 means the chain stops.
                int next = nextUnheard(position);
                if (playListener != null) {
                    playListener.onPlayFinished(position);
                }
                if (next >= 0) {
                    play(next);
                }
            }
        });
    }

    private int nextUnheard(int position) {
        // Scans forward from the next position to the end of the list, using the adapter's count
        // at that moment.
        for (int i = position + 1; i < adapter.getCount(); i++) {
            if (isUnheardVoice(adapter.getMessage(i))) {
                return i;
            }
        }
        return -1;
    }

    /** An incoming voice message not listened to yet. */
    private static boolean isUnheardVoice(GMMessage m) {
        // A voice message counts as unheard only if it was received and its ext lacks the listened
        // flag or has it at 0; sent messages never chain.
        return m != null && m.getDirection() == GMConstant.MsgDirection.RECEIVE
                && m.getBodyType() == GMConstant.MsgBodyType.VOICE
                && ChatUtils.getIntExt(m, "garroria.ext.listened", 0) == 0;
    }

    private static void markListened(GMMessage message) {
        try {
            // Keeps any keys already in the ext and adds the flag to them. An ext that will not
            // parse is logged and left as it is, so that message can still be chained later.
            JSONObject ext = message.getExt() == null || message.getExt().isEmpty()
                    ? new JSONObject() : new JSONObject(message.getExt());
            message.setExt(ext.put("garroria.ext.listened", 1).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean isStreamTypeLocked() {
        return streamTypeLocked;
    }

    /**
     * The stream (AudioManager's) the clips play on. A clip that plays goes on on the new stream
     * from where it was; meanwhile the stream type is locked.
     */
    public void setAudioStreamType(int type) {
        // A request for the current stream does nothing. So does any request while an earlier
        // switch is still preparing, so a second change cannot rebuild the player mid-switch.
        if (type == streamType || streamTypeLocked) {
            return;
        }
        // The new type is kept even when nothing plays, so the next play uses it.
        streamType = type;
        if (player != null && isPlaying) {
            streamTypeLocked = true;
            // The position is read before reset(), because reset() discards it. Preparing
            // asynchronously keeps the caller's thread free, and onPrepared seeks back, restarts
            // the clip and lifts the lock.
            final int at = player.getCurrentPosition();
            player.pause();
            player.reset();
            player.setAudioStreamType(type);
            try {
                player.setDataSource(source);
                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.seekTo(at);
                        mp.start();
                        streamTypeLocked = false;
                    }
                });
                player.prepareAsync();
            } catch (Exception e) {
                e.printStackTrace();
                // If the clip cannot be reloaded, the lock is lifted and playback stops; the
                // clip's listener is cleared without being told.
                streamTypeLocked = false;
                stop();
            }
        }
    }

    public void stop() {
        // Ends the progress loop, lifts any stream lock and forgets the listener before releasing
        // the player, so a stopped player never reports again. Calling it with nothing playing is
        // harmless.
        main.removeCallbacks(progress);
        isPlaying = false;
        streamTypeLocked = false;
        listener = null;
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
