/*
 * Holds one background thread, created on first use and never stopped, with a Handler bound to its
 * looper. Work posted to that handler runs one task at a time, in the order it was posted.
 */
package com.goomeim.core;

import android.os.Handler;
import android.os.HandlerThread;

/** The chat screens' worker thread: loading and sending that must stay off the main thread run on its handler. */
public class ChatMessageCenter {
    /**
     * Made lazily under the synchronized getInstance, so only one thread and handler ever exist.
     */
    private static ChatMessageCenter instance;

    private final Handler handler;

    private ChatMessageCenter() {
        // The looper exists only once the thread has started, so start() must come before
        // getLooper().
        HandlerThread thread = new HandlerThread("chat-message-center");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public static synchronized ChatMessageCenter getInstance() {
        if (instance == null) {
            instance = new ChatMessageCenter();
        }
        return instance;
    }

    public Handler getHandler() {
        return handler;
    }
}
