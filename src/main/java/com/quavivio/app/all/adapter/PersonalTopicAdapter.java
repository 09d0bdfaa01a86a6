/*
 * Shows one user's topics. Before the shared binding runs, it fills in that user as poster for any
 * topic that comes without one.
 */
package com.quavivio.app.all.adapter;

import android.content.Context;
import com.quavivio.app.all.widget.TopicContentView;
import com.quavivio.app.newbusiness.model.response.CommunityTopic;
import com.quavivio.app.newbusiness.model.response.CommunityUser;

import java.util.ArrayList;

/** One user's topics on the user's page; a topic the server lists without its poster is the page's user's. */
public class PersonalTopicAdapter extends TopicListAdapter {
    private final CommunityUser user;

    public PersonalTopicAdapter(Context context, ArrayList<CommunityTopic> topics, CommunityUser user) {
        super(context, topics, TopicContentView.BOTTOM_RIGHT);
        this.user = user;
    }

    @Override
    protected void bind(Holder holder, CommunityTopic topic) {
        // Sets the user on the topic object itself, so the filled-in poster stays for later binds
        // of the same topic.
        if (topic.getUser() == null) {
            topic.setUser(user);
        }
        super.bind(holder, topic);
    }
}
