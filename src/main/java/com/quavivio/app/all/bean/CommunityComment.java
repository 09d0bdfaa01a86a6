/*
 * One notice about my topic: which user did what (type, with content) to which topic, and when.
 * All fields are read-only.
 */
package com.quavivio.app.all.bean;

import com.quavivio.app.newbusiness.model.response.CommunityTopic;
import com.quavivio.app.newbusiness.model.response.CommunityUser;

import java.io.Serializable;

/** A comment (type 1) or praise (type 2) a user gave one of my topics; timestamp in seconds. */
public class CommunityComment implements Serializable {
    private static final long serialVersionUID = 1L;

    private int type;
    private String content;
    private long timestamp;
    private CommunityTopic topic;
    private CommunityUser user;

    public int getType() {
        return type;
    }

    public String getContent() {
        return content;
    }

    /**
     * Seconds: multiply by 1000, as in 1700000000L * 1000, before building a Date.
     */
    public long getTimestamp() {
        return timestamp;
    }

    public CommunityTopic getTopic() {
        return topic;
    }

    public CommunityUser getUser() {
        return user;
    }
}
