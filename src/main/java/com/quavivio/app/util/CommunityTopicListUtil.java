/*
 * Changes topics in place inside a list that may mix topics with other rows. Each method walks the
 * list, picks out the CommunityTopic rows whose id (or whose user's uid) matches, and sets their
 * fields or removes them. Every match is changed, so a topic listed twice is updated twice.
 * Nothing here notifies an adapter of the change.
 */
package com.quavivio.app.util;

import com.quavivio.app.all.bean.CommunityTopicState;
import com.quavivio.app.newbusiness.model.response.CommunityTopic;
import com.quavivio.app.newbusiness.model.response.CommunityUser;

import java.util.Iterator;
import java.util.List;

/**
 * Applies a community event (a user followed, a topic deleted, sent, praised or answered) to the
 * topics a list shows. A list may hold other rows (an advert list) beside its topics; those stay.
 */
public class CommunityTopicListUtil {

    /** Every topic of the user uid gets the follow marker. */
    public static void updateUserMarker(List<?> list, String uid, int marker) {
        for (Object o : list) {
            if (o instanceof CommunityTopic) {
                CommunityUser user = ((CommunityTopic) o).getUser();
                // A null uid matches no one, and topics without a user are skipped.
                if (user != null && uid != null && uid.equals(user.getUid())) {
                    user.setListen(marker);
                }
            }
        }
    }

    /**
     * Removes every topic with the id through the iterator, so the walk survives each removal. The
     * list must support removal, and a null id removes nothing.
     */
    public static void removeTopic(List<?> list, String id) {
        Iterator<?> it = list.iterator();
        while (it.hasNext()) {
            CommunityTopic topic = find(it.next(), id);
            if (topic != null) {
                it.remove();
            }
        }
    }

    /** The local topic localId was sent: it takes the server's id netId and is sent at time (s). */
    public static void updateSentTopic(List<?> list, String localId, String netId, long time) {
        // Matching goes by the local id, so this must run before the id is replaced; afterwards
        // the topic answers only to netId.
        for (Object o : list) {
            CommunityTopic topic = find(o, localId);
            if (topic != null) {
                topic.setId(netId);
                // Clears the adding flag and marks the send a success, so the row is no longer
                // treated as a topic being added.
                topic.setAddTopic(false);
                topic.setTopicState(CommunityTopicState.SUCCESS);
                // The seconds are stored as their decimal text in both time fields.
                topic.setCreate_time(time + "");
                topic.setDisplay_time(time + "");
            }
        }
    }

    /**
     * Sets the state of each topic with the id; rows that are not topics are skipped.
     */
    public static void setTopicState(List<?> list, String id, CommunityTopicState state) {
        for (Object o : list) {
            CommunityTopic topic = find(o, id);
            if (topic != null) {
                topic.setTopicState(state);
            }
        }
    }

    /**
     * The count and flag are written as given; nothing is computed from the old values.
     */
    public static void updatePraise(List<?> list, String id, int count, int flag) {
        for (Object o : list) {
            CommunityTopic topic = find(o, id);
            if (topic != null) {
                topic.setPraiseCount(count);
                topic.setPraise_flag(flag);
            }
        }
    }

    /**
     * Sets the reply count as given, on every topic with the id.
     */
    public static void updateCommentCount(List<?> list, String id, int count) {
        for (Object o : list) {
            CommunityTopic topic = find(o, id);
            if (topic != null) {
                topic.setReplycount(count);
            }
        }
    }

    /**
     * Returns null for rows of other types and for a null id, so each caller needs only one null
     * check.
     */
    private static CommunityTopic find(Object o, String id) {
        if (o instanceof CommunityTopic && id != null && id.equals(((CommunityTopic) o).getId())) {
            return (CommunityTopic) o;
        }
        return null;
    }
}
