/*
 * Copies each member's uid once, in the list's order, at construction, so later changes to the
 * members are not seen; getChatUserlist returns the internal list itself, not a copy.
 */
package net.garroria.im.chat;

import java.util.ArrayList;
import java.util.List;

/** The uids of a chat room's members, in the room's order. */
public class GMChatSnoList {
    private final List<Long> chatUserlist = new ArrayList<>();

    GMChatSnoList(List<GMChatroomMemberInfo> members) {
        for (GMChatroomMemberInfo m : members) {
            chatUserlist.add(m.getUid());
        }
    }

    public List<Long> getChatUserlist() {
        return chatUserlist;
    }
}
