/*
 * Holds one share as it comes with the packet, read-only. RedPacketAllocAdapter prints the money
 * as yuan and multiplies the time by 1000 to show a date.
 */
package com.quavivio.app.redpacket.util;

import com.quavivio.app.newbusiness.model.response.CommunityUser;

import java.io.Serializable;

/** One share of a red packet that a user took: how much (fen) and when (seconds). */
public class RedPacketAllocInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * May be null; the adapter then shows an empty name and the default avatar.
     */
    private CommunityUser user;
    private long money;
    private long time;

    public CommunityUser getUser() {
        return user;
    }

    public long getMoney() {
        return money;
    }

    public long getTime() {
        return time;
    }
}
