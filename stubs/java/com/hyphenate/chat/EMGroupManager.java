/* Stands in for the Hyphenate IM SDK (com.hyphenate, not served): the groups of the logged-in account. */
package com.hyphenate.chat;

import com.hyphenate.exceptions.HyphenateException;
import com.hyphenate.standin.EMServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EMGroupManager {
    private final EMClient client;
    /** Per account: its groups on the device, by id. */
    private final Map<String, Map<String, EMGroup>> stores = new HashMap<>();

    EMGroupManager(EMClient client) {
        this.client = client;
    }

    /** Loads the account's groups into memory (the server's list stands in for the device's database). */
    public synchronized void loadAllGroups() {
        String me = client.getCurrentUser();
        if (me == null) {
            return;
        }
        Map<String, EMGroup> s = store();
        for (EMServer.Group g : EMServer.get().groupsOf(me)) {
            s.put(g.id, group(g));
        }
    }

    public synchronized List<EMGroup> getAllGroups() {
        return new ArrayList<>(store().values());
    }

    /** The group on the device, or null. */
    public synchronized EMGroup getGroup(String groupId) {
        return store().get(groupId);
    }

    /** Asks the server (blocking: not on the main thread) and keeps the answer on the device. */
    public EMGroup getGroupFromServer(String groupId) throws HyphenateException {
        if (client.getCurrentUser() == null) {
            throw new HyphenateException(EMServer.USER_NOT_LOGIN, "User is not logged in");
        }
        EMServer.Group g = EMServer.get().group(groupId);
        if (g == null) {
            throw new HyphenateException(EMServer.GROUP_INVALID_ID, "group not found");
        }
        EMGroup group = group(g);
        synchronized (this) {
            store().put(groupId, group);
        }
        return group;
    }

    /** Leaves at the server (blocking); the group and its conversation leave the device. */
    public void leaveGroup(String groupId) throws HyphenateException {
        String me = client.getCurrentUser();
        int code = me == null ? EMServer.USER_NOT_LOGIN : EMServer.get().leave(groupId, me);
        if (code != EMServer.OK) {
            throw new HyphenateException(code, "leave group failed");
        }
        synchronized (this) {
            store().remove(groupId);
        }
        client.chatManager().removeConversation(groupId);
    }

    private static EMGroup group(EMServer.Group g) {
        return new EMGroup(g.id, g.name, g.owner, g.admins, g.members);
    }

    private Map<String, EMGroup> store() {
        String me = client.getCurrentUser();
        Map<String, EMGroup> s = stores.get(me);
        if (s == null) {
            s = new LinkedHashMap<>();
            stores.put(me, s);
        }
        return s;
    }
}
