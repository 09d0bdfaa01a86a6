/* Stands in for the Hyphenate IM SDK (com.hyphenate, not served): a group as the device knows it. */
package com.hyphenate.chat;

import java.util.ArrayList;
import java.util.List;

public class EMGroup {
    private final String groupId;
    private final String groupName;
    private final String owner;
    private final List<String> admins;
    private final List<String> members;

    EMGroup(String groupId, String groupName, String owner, List<String> admins, List<String> members) {
        this.groupId = groupId;
        this.groupName = groupName;
        this.owner = owner;
        this.admins = admins;
        this.members = members;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getOwner() {
        return owner;
    }

    /** The members other than the owner and the admins, as a new list. */
    public List<String> getMembers() {
        return new ArrayList<>(members);
    }

    public List<String> getAdminList() {
        return new ArrayList<>(admins);
    }

    /** All members: the owner, the admins and the others. */
    public int getMemberCount() {
        return 1 + admins.size() + members.size();
    }
}
