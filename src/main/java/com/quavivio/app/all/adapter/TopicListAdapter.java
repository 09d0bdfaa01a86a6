/*
 * Turns a list of community topics into list rows. getView casts each item to a topic, and
 * getTopicView reuses or inflates a row, caching its header and content views in a Holder tag;
 * bind then fills them. The bottom flag is fixed per adapter and applied once, when a row is
 * inflated. Subclasses can override getTopicView or bind, and can fill the empty lifecycle hooks.
 */
package com.quavivio.app.all.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.quavivio.app.all.R;
import com.quavivio.app.all.widget.TopicContentView;
import com.quavivio.app.all.widget.TopicHeaderViewNew;
import com.quavivio.app.newbusiness.model.response.CommunityTopic;

import java.util.List;

/**
 * Base of the community's topic lists: one row per topic, its poster (name, avatar, time or
 * sending state) over its content (text, pictures, praise and reply counts). The list is the
 * fragment's own, so a change it makes shows on notifyDataSetChanged. resume/pause/release are
 * for rows that run on their own (the square's adverts).
 */
public abstract class TopicListAdapter extends BaseAdapter {
    protected final Context context;
    /**
     * Held by reference, not copied. Every item must be a CommunityTopic, or getView throws a
     * ClassCastException.
     */
    protected final List<?> items;
    private final int bottomFlag;

    /** bottomFlag: where a row shows its praise and reply counts (TopicContentView.BOTTOM_*). */
    protected TopicListAdapter(Context context, List<?> items, int bottomFlag) {
        this.context = context;
        this.items = items;
        this.bottomFlag = bottomFlag;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so an id does not stay with its topic when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getTopicView((CommunityTopic) items.get(position), convertView, parent);
    }

    protected View getTopicView(CommunityTopic topic, View convertView, ViewGroup parent) {
        // A recycled row whose tag is not a Holder belongs to another row type, so a new row is
        // inflated instead.
        if (convertView == null || !(convertView.getTag() instanceof Holder)) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_community_topic, parent, false);
            Holder holder = new Holder();
            holder.header = (TopicHeaderViewNew) convertView.findViewById(R.id.topic_header);
            holder.content = (TopicContentView) convertView.findViewById(R.id.topic_content);
            // List status and bottom flag are the same for every topic, so they are set only at
            // inflation and never again in bind.
            holder.content.setInListStatus(true);
            holder.content.setBottomLayoutFlag(bottomFlag);
            convertView.setTag(holder);
        }
        Holder holder = (Holder) convertView.getTag();
        bind(holder, topic);
        return convertView;
    }

    protected void bind(Holder holder, CommunityTopic topic) {
        holder.header.setData(topic);
        holder.content.setData(topic, 6);
    }

    public void resume() {
    }

    public void pause() {
    }

    public void release() {
    }

    protected static class Holder {
        public TopicHeaderViewNew header;
        public TopicContentView content;
    }
}
