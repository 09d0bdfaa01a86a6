/*
 * Marks a room's conversation read whenever its screen shows it. Each conversation is found once
 * in the chat manager's list and cached by room id until release(). Access is synchronized on the
 * shared instance.
 */
package com.goomeim.session;

import net.garroria.im.chat.GMChatManager;
import net.garroria.im.chat.GMClient;
import net.garroria.im.chat.GMConversation;

import java.util.HashMap;
import java.util.Map;

/**
 * The chat sessions of the rooms whose screens are open: a room shown again has its messages so far
 * read (the messages tab counts none of them as new). It keeps each room's conversation once found
 * until {@link #release()}.
 */
public class ChatSessionManager {
    private static final ChatSessionManager instance = new ChatSessionManager();
    private final Map<String, GMConversation> rooms = new HashMap<>();

    public static ChatSessionManager getInstance() {
        return instance;
    }

    /** The room's screen shows it: its messages so far are read. */
    public synchronized void resetRoom(String roomId) {
        GMConversation conversation = rooms.get(roomId);
        GMChatManager chat = GMClient.getInstance().chatManager();
        if (conversation == null && chat != null) {
            for (GMConversation c : chat.getAllConversations()) {
                if (roomId.equals(c.conversationId())) {
                    conversation = c;
                    rooms.put(roomId, c);
                }
            }
        }
        if (conversation != null) {
            conversation.markAllMessagesAsRead();
        }
    }

    /** Forgets the rooms' conversations (a room's screen has gone). */
    public synchronized void release() {
        // Clears every cached room, not just one, so the next resetRoom for any room searches
        // again.
        rooms.clear();
    }
}
