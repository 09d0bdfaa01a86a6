/*
 * Shows a section's topic list entirely through TopicListAdapter; it only picks the
 * TopicContentView.BOTTOM_RIGHT placement for its rows.
 */
package com.quavivio.app.all.adapter;

import android.content.Context;

import com.quavivio.app.all.widget.TopicContentView;

import java.util.ArrayList;

/** The topics of one section, the user's topics being sent among them. */
public class CommunityTopicAdapter extends TopicListAdapter {

    public CommunityTopicAdapter(Context context, ArrayList<Object> items) {
        super(context, items, TopicContentView.BOTTOM_RIGHT);
    }
}
