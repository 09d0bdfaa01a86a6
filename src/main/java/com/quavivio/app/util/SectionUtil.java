/*
 * Resolves which city a community topic or section belongs to, decides whether a topic may be
 * acted on, and converts layout dimensions to pixel widths. City lookups fall back from topic to
 * section to the community user's query city. The width helpers read dimension resources through
 * the application object.
 */
package com.quavivio.app.util;

import android.text.TextUtils;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.R;
import com.quavivio.app.all.bean.CommunityTopicState;
import com.quavivio.app.newbusiness.model.response.CommunitySection;
import com.quavivio.app.newbusiness.model.response.CommunityTopic;

/**
 * Section and topic facts the community screens share: the city a topic or section belongs to,
 * whether a topic is on the server yet (a topic still being sent can be neither opened nor
 * answered), and the widths a topic's content is laid out in.
 */
public class SectionUtil {

    /** The city of the topic: its own city code, else its section's, else the user's query city. */
    public static String getCityCode(CommunityTopic topic) {
        if (topic != null && !TextUtils.isEmpty(topic.getCitycode())) {
            return topic.getCitycode();
        }
        // Reached when the topic is null or has no city code of its own; a null section skips
        // straight to the user's city.
        if (topic != null && topic.getSection() != null && !TextUtils.isEmpty(topic.getSection().getCitycode())) {
            return topic.getSection().getCitycode();
        }
        return AllOnlineApp.getCommunityUser().getQuerycity();
    }

    /** A topic the server has: it has an id and is not a local topic still being sent. */
    public static boolean isTopicValid(CommunityTopic topic) {
        // A topic with no state counts as on the server; an empty id, the add-topic flag, or any
        // state other than SUCCESS makes it invalid.
        return topic != null && !TextUtils.isEmpty(topic.getId()) && !topic.isAddTopic()
                && (topic.getTopicState() == null || topic.getTopicState() == CommunityTopicState.SUCCESS);
    }

    /** Praise, comment and section links work only on a topic the server has. */
    public static boolean canOperate(CommunityTopic topic) {
        return isTopicValid(topic);
    }

    /** The city a section's topics are asked for. */
    public static String getRequestParam(CommunitySection section) {
        if (section != null && !TextUtils.isEmpty(section.getCitycode())) {
            return section.getCitycode();
        }
        return AllOnlineApp.getCommunityUser().getQuerycity();
    }

    /** 0: a section of one city; 1: a section without a city (shared by all cities). */
    public static int getSectionType(CommunitySection section) {
        // A null section gives 0, the same as a section with a city code.
        return section != null && TextUtils.isEmpty(section.getCitycode()) ? 1 : 0;
    }

    /** Left plus right padding of a topic's content in a list row. */
    public static int getContentHorizontalPadding() {
        return px(R.dimen.community_content_padding) * 2;
    }

    /** Width of the time shaft left of the content in a user's topic list. */
    public static int getTimeShaftWidth() {
        return px(R.dimen.community_time_shaft_width);
    }

    /** Left plus right margin of a text-first list row. */
    public static int getHorizontalMargin() {
        // Computed as getContentHorizontalPadding is: twice community_content_padding.
        return px(R.dimen.community_content_padding) * 2;
    }

    /** What a reply's content lacks of the screen width: the avatar column and both paddings. */
    public static int getContentMargin() {
        // Sum of pixel sizes, e.g. a 48 px avatar column and 12 px padding give 48 + 24 = 72.
        return px(R.dimen.community_avatar_column) + px(R.dimen.community_content_padding) * 2;
    }

    private static int px(int dimen) {
        // getDimensionPixelSize rounds each dimension to whole pixels, so the sums above add
        // already-rounded values.
        return AllOnlineApp.mApp.getResources().getDimensionPixelSize(dimen);
    }
}
