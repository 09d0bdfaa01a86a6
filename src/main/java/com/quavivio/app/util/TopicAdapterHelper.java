package com.quavivio.app.util;

import com.quavivio.app.newbusiness.model.response.CommunityTopic;
import com.quavivio.app.newbusiness.model.response.CommunityUser;

/**
 * What a topic's detail screen changed, for the lists to take up when they show again: the topic
 * last opened (its praise and reply counts), a topic deleted, a user followed or unfollowed.
 */
public class TopicAdapterHelper {
    public static CommunityTopic lastTopic;
    public static String deletedTopicId;
    public static CommunityUser changedUser;
}
