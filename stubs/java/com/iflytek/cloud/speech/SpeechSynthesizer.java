// Stand-in for the iflytek speech SDK (not served here): text to speech, spoken by the platform's TextToSpeech.
package com.iflytek.cloud.speech;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Speaks a text with the platform's text-to-speech engine. The iflytek parameters "speed",
 * "pitch" (0 to 100, 50 normal) and "volume" (0 to 100) become its rate, pitch and volume; the
 * listener hears the start and the end of the speaking on the main thread, as with the SDK.
 */
public class SpeechSynthesizer {
    public static final int ERROR_ENGINE = 21001;

    private final TextToSpeech tts;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, String> parameters = new HashMap<String, String>();
    private SynthesizerListener listener;
    private String pending;
    private int utterance;

    private SpeechSynthesizer(Context context) {
        tts = new TextToSpeech(context.getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                synchronized (SpeechSynthesizer.this) {
                    if (status == TextToSpeech.SUCCESS && pending != null) {
                        String text = pending;
                        pending = null;
                        speak(text);
                    } else if (pending != null) {
                        pending = null;
                        completed(new SpeechError(ERROR_ENGINE, "语音引擎不可用"));
                    }
                }
            }
        });
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) listener.onSpeakBegin();
                    }
                });
            }

            @Override
            public void onDone(String utteranceId) {
                completed(null);
            }

            @Override
            public void onError(String utteranceId) {
                completed(new SpeechError(ERROR_ENGINE, "语音合成失败"));
            }
        });
    }

    public static SpeechSynthesizer createSynthesizer(Context context) {
        return new SpeechSynthesizer(context);
    }

    /**
     * Every key is kept and true is returned; this stub reads only speed, pitch and volume, so
     * other iflytek parameters such as voice_name change nothing.
     */
    public boolean setParameter(String key, String value) {
        parameters.put(key, value);
        return true;
    }

    /** Speaks the text; 0 when it was taken. */
    public synchronized int startSpeaking(String text, SynthesizerListener listener) {
        this.listener = listener;
        tts.setSpeechRate(scale("speed", 1f));
        tts.setPitch(scale("pitch", 1f));
        if (!speak(text == null ? "" : text)) {
            pending = text == null ? "" : text; // the engine is not ready yet: spoken once it is
        }
        // Always 0 in this stub, where iflytek returns an error code when speaking cannot start.
        return 0;
    }

    public synchronized void stopSpeaking() {
        pending = null;
        tts.stop();
    }

    private boolean speak(String text) {
        Bundle params = new Bundle();
        params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, Math.min(1f, scale("volume", 1f)));
        return tts.speak(text, TextToSpeech.QUEUE_FLUSH, params, "iflytek-" + (++utterance)) == TextToSpeech.SUCCESS;
    }

    /** A 0 to 100 parameter (50 normal) as a factor of the platform's normal value. */
    private float scale(String key, float normal) {
        try {
            return normal * Integer.parseInt(parameters.get(key)) / 50f;
        } catch (NumberFormatException e) {
            return normal;
        }
    }

    private void completed(final SpeechError error) {
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    // The only progress this stub reports is 100 at the end, with no buffer, pause
                    // or resume calls; iflytek reports progress as it speaks.
                    if (error == null) listener.onSpeakProgress(100, 0, 0);
                    listener.onCompleted(error);
                }
            }
        });
    }

    private void post(Runnable r) {
        main.post(r);
    }
}
