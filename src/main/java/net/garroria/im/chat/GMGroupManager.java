/*
 * Wraps the engine's group manager for one client. It keeps a list of group-change listeners until
 * logout and looks groups up through the client's chat room manager by numeric id.
 */
package net.garroria.im.chat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.garroria.im.GMGroupChangeListener;
import net.garroria.im.chat.adapter.GMAGroupManager;

/**
 * Groups of the IM client ({@link GMClient#groupManager()}), over the engine's group manager;
 * keeps the listeners of group changes until logout.
 */
public class GMGroupManager {
    private final GMClient client;
    private final GMAGroupManager groupManagerAdapter;
    /**
     * Synchronized, so each single add, remove, contains or clear call on the list is atomic.
     */
    final List<GMGroupChangeListener> groupChangeListeners =
            Collections.synchronizedList(new ArrayList<GMGroupChangeListener>());

    GMGroupManager(GMClient client, GMAGroupManager groupManagerAdapter) {
        this.client = client;
        this.groupManagerAdapter = groupManagerAdapter;
    }

    public void addGroupChangeListener(GMGroupChangeListener listener) {
        // Null and duplicates are ignored, so one removeGroupChangeListener call takes out a
        // listener added here.
        if (listener != null && !groupChangeListeners.contains(listener)) {
            groupChangeListeners.add(listener);
        }
    }

    public void removeGroupChangeListener(GMGroupChangeListener listener) {
        groupChangeListeners.remove(listener);
    }

    /**
     * The group as stored on the phone, or null. The engine keeps a group with the rooms (a group
     * conversation names one by its id), so this is the room's stored information.
     */
    public GMChatRoom getGroup(String groupId) {
        GMChatRoomManager rooms = client.chatroomManager();
        // Long.parseLong throws NumberFormatException on a null or non-numeric id; a client
        // without a chat room manager gives null.
        return rooms == null ? null : rooms.getChatroomInfoFromDB(Long.parseLong(groupId));
    }

    /** Drops the listeners, as the chat room manager does on logout. */
    void onLogout() {
        groupChangeListeners.clear();
    }
}
