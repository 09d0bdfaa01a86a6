/*
 * Shows a list of community topics exactly as the shared topic-list base does, adding nothing but
 * taking the topics as an ArrayList.
 */
package com.quavivio.app.all.adapter;

import android.content.Context;

import com.quavivio.app.newbusiness.model.response.CommunityTopic;

import java.util.ArrayList;

/** A plain list of topics (a section's essence); mode: where rows show their counts (TopicContentView.BOTTOM_*). */
public class TopicAdapter extends TopicListAdapter {

    public TopicAdapter(Context context, ArrayList<CommunityTopic> topics, int mode) {
        super(context, topics, mode);
    }
}
