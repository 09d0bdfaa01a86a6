/*
 * Keeps each conversation's unsent draft in memory, by conversation id, for the life of the
 * process. All access is synchronized on the shared instance, so screens on different threads see
 * one consistent map.
 */
package com.goomeim.data;

import java.util.HashMap;
import java.util.Map;

/** What the app keeps of each conversation besides its messages: the draft being typed. */
public class ConversationDataManager {
    private static final ConversationDataManager instance = new ConversationDataManager();

    private final Map<String, String> drafts = new HashMap<>();

    public static ConversationDataManager getInstance() {
        return instance;
    }

    public synchronized String getDraft(String conversationId) {
        String draft = drafts.get(conversationId);
        // Never returns null: a conversation with no draft gives an empty string, so callers can
        // put the result straight into an input field.
        return draft == null ? "" : draft;
    }

    /** An empty draft is forgotten. */
    public synchronized void saveDraft(String conversationId, String draft) {
        // Removing instead of storing an empty value keeps the map to conversations with real
        // text, so getDraft's empty result covers both cases.
        if (draft == null || draft.isEmpty()) {
            drafts.remove(conversationId);
        } else {
            drafts.put(conversationId, draft);
        }
    }

    /** Forgets what was kept of a deleted conversation. */
    public synchronized void removeConversation(String conversationId) {
        drafts.remove(conversationId);
    }
}
