/* Stands in for the Hyphenate IM SDK (com.hyphenate, not served): the conversations and messages of the logged-in account. */
package com.hyphenate.chat;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMMessageListener;
import com.hyphenate.standin.EMServer;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMChatManager {
    private final EMClient client;
    private final List<EMMessageListener> listeners = new CopyOnWriteArrayList<>();
    /** Per account: its conversations on the device, by conversation id. */
    private final Map<String, Map<String, EMConversation>> stores = new HashMap<>();
    private final Map<String, EMServer.Device> devices = new HashMap<>();

    EMChatManager(EMClient client) {
        this.client = client;
    }

    public void addMessageListener(EMMessageListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeMessageListener(EMMessageListener listener) {
        listeners.remove(listener);
    }

    /** The conversations are kept in memory already; nothing more to load. */
    public void loadAllConversations() {
    }

    public synchronized Map<String, EMConversation> getAllConversations() {
        return new LinkedHashMap<>(store());
    }

    public synchronized EMConversation getConversation(String id) {
        return store().get(id);
    }

    public synchronized EMConversation getConversation(String id, EMConversation.EMConversationType type,
                                                       boolean createIfNotExists) {
        EMConversation c = store().get(id);
        if (c == null && createIfNotExists) {
            c = new EMConversation(id, type);
            store().put(id, c);
        }
        return c;
    }

    /**
     * The deleteMessages flag is ignored here: the conversation and all its messages always leave
     * memory, unlike the SDK, which keeps the messages in its local database when the flag is
     * false.
     */
    public synchronized boolean deleteConversation(String id, boolean deleteMessages) {
        return store().remove(id) != null;
    }

    public synchronized int getUnreadMessageCount() {
        int unread = 0;
        for (EMConversation c : store().values()) {
            unread += c.getUnreadMsgCount();
        }
        return unread;
    }

    /**
     * Stores the message in its conversation as in progress and sends it; the server's answer sets
     * its time and status and is told to the message's status callback.
     */
    public void sendMessage(final EMMessage message) {
        message.setStatus(EMMessage.Status.INPROGRESS);
        conversationOf(message).appendMessage(message);
        client.later(() -> {
            int code = client.isLoggedInBefore() ? EMServer.get().post(message) : EMServer.USER_NOT_LOGIN;
            message.setStatus(code == EMServer.OK ? EMMessage.Status.SUCCESS : EMMessage.Status.FAIL);
            EMCallBack callback = message.statusCallback();
            if (callback != null) {
                if (code == EMServer.OK) {
                    callback.onSuccess();
                } else {
                    callback.onError(code, "send failed");
                }
            }
        });
    }

    /** Tells the sender (from) that its message msgId was read; the message is then acked and read. */
    public synchronized void ackMessageRead(String from, String msgId) throws com.hyphenate.exceptions.HyphenateException {
        // Only the reader's local copy is marked; nothing goes to the server, so the sender's
        // message is never acked and its onMessageRead never fires, unlike the SDK, which delivers
        // the read ack to the sender.
        EMConversation c = store().get(from);
        if (c != null) {
            for (EMMessage m : c.getAllMessages()) {
                if (m.getMsgId().equals(msgId)) {
                    m.setAcked(true);
                    m.setUnread(false);
                    return;
                }
            }
        }
        throw new com.hyphenate.exceptions.HyphenateException(500, "message not found: " + msgId);
    }

    void removeConversation(String id) {
        synchronized (this) {
            store().remove(id);
        }
    }

    private synchronized EMConversation conversationOf(EMMessage m) {
        return getConversation(m.conversationId(), m.getChatType() == EMMessage.ChatType.GroupChat
                ? EMConversation.EMConversationType.GroupChat : EMConversation.EMConversationType.Chat, true);
    }

    private Map<String, EMConversation> store() {
        return storeOf(client.getCurrentUser());
    }

    private Map<String, EMConversation> storeOf(String user) {
        Map<String, EMConversation> s = stores.get(user);
        if (s == null) {
            s = new LinkedHashMap<>();
            stores.put(user, s);
        }
        return s;
    }

    /** The device side of an account: what the server relays to it lands in its conversations. */
    synchronized EMServer.Device device(final String user) {
        EMServer.Device d = devices.get(user);
        if (d == null) {
            d = new EMServer.Device() {
                @Override
                public String user() {
                    return user;
                }

                @Override
                public void receive(EMMessage message) {
                    synchronized (EMChatManager.this) {
                        Map<String, EMConversation> s = storeOf(user);
                        String id = message.conversationId();
                        EMConversation c = s.get(id);
                        if (c == null) {
                            c = new EMConversation(id, message.getChatType() == EMMessage.ChatType.GroupChat
                                    ? EMConversation.EMConversationType.GroupChat : EMConversation.EMConversationType.Chat);
                            s.put(id, c);
                        }
                        c.appendMessage(message);
                    }
                    final List<EMMessage> received = Collections.singletonList(message);
                    client.later(() -> {
                        // Every relayed message, CMD ones included, is stored in a conversation
                        // and reported only through onMessageReceived, unlike the SDK, which hands
                        // CMD messages to onCmdMessageReceived without storing them.
                        for (EMMessageListener l : listeners) {
                            l.onMessageReceived(received);
                        }
                    });
                }
            };
            devices.put(user, d);
        }
        return d;
    }
}
