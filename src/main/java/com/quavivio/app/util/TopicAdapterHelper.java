/*
 * Holds the changes a topic's detail screen made in three static fields that every list shares,
 * and replays them onto topic lists through CommunityTopicListUtil. refreshTopicList and
 * syncTopics change the data, while refreshTopicViews and refreshTopics only redraw, so the redraw
 * belongs after the data step. Nothing here clears the fields, so each call reapplies the same
 * changes.
 */
package com.quavivio.app.util;

import com.quavivio.app.all.adapter.CommunityTopicAdapter;
import com.quavivio.app.all.community.TopicListFragment;
import com.quavivio.app.newbusiness.model.response.CommunityTopic;
import com.quavivio.app.newbusiness.model.response.CommunityUser;

import java.util.List;

/**
 * What a topic's detail screen changed, for the lists to take up when they show again: the topic
 * last opened (its praise and reply counts), a topic deleted, a user followed or unfollowed.
 */
public class TopicAdapterHelper {
    /**
     * Only its id, praise count, praise flag and reply count are read.
     */
    public static CommunityTopic lastTopic;
    public static String deletedTopicId;
    public static CommunityUser changedUser;

    /** Applies the changes to a fragment's topics and the rows it shows. */
    public static void refreshTopicList(TopicListFragment fragment) {
        if (fragment != null) {
            // Both lists get the changes, because the fragment keeps its topics and the rows it
            // shows separately.
            apply(fragment.topicList);
            apply(fragment.items);
        }
    }

    public static void refreshTopicViews(TopicListFragment fragment) {
        if (fragment != null && fragment.adapter != null) {
            fragment.adapter.notifyDataSetChanged();
        }
    }

    /** Applies the changes to a section's topics and the rows it shows. */
    public static void syncTopics(CommunityTopicAdapter adapter, List<CommunityTopic> topics, List<Object> listItems) {
        apply(topics);
        apply(listItems);
    }

    public static void refreshTopics(CommunityTopicAdapter adapter, List<CommunityTopic> topics) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private static void apply(List<?> list) {
        if (list == null) {
            return;
        }
        // Removal comes first, so a deleted topic is gone before the count updates look for it.
        if (deletedTopicId != null) {
            CommunityTopicListUtil.removeTopic(list, deletedTopicId);
        }
        // Without an id the counts cannot be matched to a topic, so they are skipped.
        if (lastTopic != null && lastTopic.getId() != null) {
            CommunityTopicListUtil.updatePraise(list, lastTopic.getId(), lastTopic.getPraisecount(),
                    lastTopic.getPraise_flag());
            CommunityTopicListUtil.updateCommentCount(list, lastTopic.getId(), lastTopic.getReplycount());
        }
        if (changedUser != null) {
            CommunityTopicListUtil.updateUserMarker(list, changedUser.getUid(), changedUser.getListen());
        }
    }
}
