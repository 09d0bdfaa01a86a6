/*
 * Lets the recording screens hear arriving IM messages without registering with the IM themselves.
 * One shared instance keeps a single GMMessageListener2, which is registered with GMMessageManager
 * on every addCallback. Each batch of received messages goes to every callback, on whatever thread
 * the IM delivers it. Only received messages are passed on; the other events are answered as not
 * handled.
 */
package com.goomeim.client;

import com.goomeim.message.GMMessageListener2;
import com.goomeim.message.GMMessageManager;

import net.garroria.im.chat.GMMessage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The IM client as the recording screens use it: hands each batch of arriving messages to the
 * callbacks added, on the IM's thread.
 */
public class ImClient {
    /** Hears the messages that arrive. */
    public interface Callback {
        void onMessageReceived(List<GMMessage> messages);
    }

    /**
     * Created eagerly, so every caller shares the same callback list and listener.
     */
    private static final ImClient instance = new ImClient();

    /**
     * Copy-on-write, so a callback may add or remove callbacks while a batch is being handed out
     * without breaking the loop.
     */
    private final List<Callback> callbacks = new CopyOnWriteArrayList<>();

    private final GMMessageListener2 messages = new GMMessageListener2() {
        @Override
        public boolean onMessageReceived(List<GMMessage> list) {
            for (Callback c : callbacks) {
                c.onMessageReceived(list);
            }
            // Reports the batch as handled only while at least one callback is present. With none,
            // it returns false even though the listener stays registered.
            return !callbacks.isEmpty();
        }

        @Override
        public boolean onCmdMessageReceived(List<GMMessage> list) {
            // Command, read, change and status events are not used by the recording screens and
            // are always reported as not handled.
            return false;
        }

        @Override
        public boolean onMessageRead(List<GMMessage> list) {
            return false;
        }

        @Override
        public boolean onMessageChanged(GMMessage message, Object change) {
            return false;
        }

        @Override
        public boolean onMessageStatusChanged(List<GMMessage> list, boolean delivered) {
            return false;
        }
    };

    public static ImClient getInstance() {
        return instance;
    }

    /**
     * Registering again on every call is harmless, because GMMessageManager keeps a listener only
     * once. It also lets a call made after the IM client has started attach to it. A callback
     * already present is not added a second time.
     */
    public void addCallback(Callback callback) {
        GMMessageManager.getInstance().addMessageListener(messages);
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    /**
     * Only the callback is dropped; the shared listener stays with GMMessageManager.
     */
    public void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }
}
