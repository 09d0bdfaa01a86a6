/*
 * Adapts the IM client's listener interfaces to the app's GMMessageListener2 and
 * GMConnectionListener. One instance holds two listener lists and one SDK listener of each kind.
 * attach(), run on every add, registers those SDK listeners with the client's current chat
 * manager. Each SDK event is then fanned out to every app listener in its list. Until the client
 * has a chat manager nothing is registered, so listeners added before that only start hearing
 * events at a later add.
 */
package com.goomeim.message;

import net.garroria.im.GMError;
import net.garroria.im.GMMessageListener;
import net.garroria.im.chat.GMChatManager;
import net.garroria.im.chat.GMClient;
import net.garroria.im.chat.GMConstant;
import net.garroria.im.chat.GMMessage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Passes the IM client's message and connection events to the app's listeners. It attaches itself
 * to the client once the client is started (the first time a listener is added after that).
 * Events arrive on the IM's threads.
 */
public class GMMessageManager {
    private static final GMMessageManager instance = new GMMessageManager();

    /**
     * Copy-on-write lists, because events are dispatched on IM threads while screens add and
     * remove listeners from others.
     */
    private final List<GMMessageListener2> messageListeners = new CopyOnWriteArrayList<>();
    private final List<GMConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();
    /**
     * The chat manager the SDK listeners were last registered with; it lets attach() skip a chat
     * manager it has already joined.
     */
    private GMChatManager attachedTo;

    private final GMMessageListener sdkListener = new GMMessageListener() {
        @Override
        public void onMessageReceived(List<GMMessage> messages) {
            for (GMMessageListener2 l : messageListeners) {
                l.onMessageReceived(messages);
            }
        }

        @Override
        public void onCmdMessageReceived(List<GMMessage> messages) {
            for (GMMessageListener2 l : messageListeners) {
                l.onCmdMessageReceived(messages);
            }
        }

        @Override
        public void onMessageRead(List<GMMessage> messages) {
            for (GMMessageListener2 l : messageListeners) {
                l.onMessageRead(messages);
            }
        }

        @Override
        public void onMessageDelivered(List<GMMessage> messages) {
            for (GMMessageListener2 l : messageListeners) {
                // Delivery is the only status event the SDK gives here, so it always arrives with
                // delivered set to true.
                l.onMessageStatusChanged(messages, true);
            }
        }

        @Override
        public void onMessageChanged(GMMessage message, GMError error) {
            for (GMMessageListener2 l : messageListeners) {
                // The SDK's error object is passed on as the change argument.
                l.onMessageChanged(message, error);
            }
        }
    };

    private final net.garroria.im.GMConnectionListener sdkConnectionListener = new net.garroria.im.GMConnectionListener() {
        @Override
        public void onConnStateChanged(GMConstant.ConnectionState connectionState) {
            // The new state is dropped; listeners read it from the client themselves.
            for (GMConnectionListener l : connectionListeners) {
                l.onConnectionStateChanged();
            }
        }
    };

    public static GMMessageManager getInstance() {
        return instance;
    }

    public void addMessageListener(GMMessageListener2 listener) {
        // Attaching first means that the first add after the client has started also connects to
        // it.
        attach();
        // The contains check makes repeated adds harmless; each listener is called once per event.
        if (!messageListeners.contains(listener)) {
            messageListeners.add(listener);
        }
    }

    public void removeMessageListener(GMMessageListener2 listener) {
        messageListeners.remove(listener);
    }

    public void addConnectionListener(GMConnectionListener listener) {
        attach();
        if (!connectionListeners.contains(listener)) {
            connectionListeners.add(listener);
        }
    }

    public void removeConnectionListener(GMConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    /** Listens to the client's chat manager, and to its connection, once the client is started. */
    private synchronized void attach() {
        GMClient client = GMClient.getInstance();
        GMChatManager chatManager = client.chatManager();
        if (chatManager != null && chatManager != attachedTo) {
            chatManager.addMessageListener(sdkListener);
            client.addConnectionListener(sdkConnectionListener);
            attachedTo = chatManager;
        }
    }
}
