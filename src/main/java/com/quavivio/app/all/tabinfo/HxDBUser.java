/*
 * Immutable pair of a Hyphenate account id and the CommunityUser behind it; GroupMemberAdapter
 * reads only the user.
 */
package com.quavivio.app.all.tabinfo;

import com.quavivio.app.newbusiness.model.response.CommunityUser;

/** A member of a Hyphenate chat as the chat module's database keeps it: the community user of a Hyphenate account. */
public class HxDBUser {
    private final String hxId;
    private final CommunityUser user;

    public HxDBUser(String hxId, CommunityUser user) {
        this.hxId = hxId;
        this.user = user;
    }

    public String getHxId() {
        return hxId;
    }

    public CommunityUser getUser() {
        return user;
    }
}
