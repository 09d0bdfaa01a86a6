/*
 * Sends a community_list_show analytics event with the adapter's row count and the topic count.
 */
package com.quavivio.app.util;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.adapter.TopicListAdapter;
import com.quavivio.app.newbusiness.model.response.CommunityTopic;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

/** Reports to the analytics how many topics a community list shows as it comes back into view. */
public class StatsUtils {

    public static void report(TopicListAdapter adapter, ArrayList<CommunityTopic> topics, HashMap<String, String> statsData) {
        if (adapter == null || topics == null || statsData == null) {
            return;
        }
        // Writes into the caller's map, so these two keys stay in it and overwrite any earlier
        // values; rows comes from the adapter and topics from the list.
        statsData.put("rows", String.valueOf(adapter.getCount()));
        statsData.put("topics", String.valueOf(topics.size()));
        MobclickAgent.onEvent(AllOnlineApp.mApp, "community_list_show", statsData);
    }
}
