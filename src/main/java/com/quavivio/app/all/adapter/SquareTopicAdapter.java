/*
 * Shows topic rows plus advert rows, whose item is a list of Adver objects, using two view types
 * chosen by item class. Between resume and pause, a main-thread Handler runs nextAdver every five
 * seconds. Each run bumps adverIndex and redraws, so every advert row shows the next advert in
 * turn. release only pauses the rotation.
 */
package com.quavivio.app.all.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.quavivio.app.all.R;
import com.quavivio.app.all.bean.Adver;
import com.quavivio.app.all.widget.TopicContentView;
import com.quavivio.app.newbusiness.model.response.CommunityTopic;
import com.quavivio.app.util.AdverJumpUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The square's and the recommend tab's rows: topics, and on the square an advert row first (item
 * 0 is then the list of adverts), which shows the adverts in turn while the list is resumed; a
 * tap opens the advert's page.
 */
public class SquareTopicAdapter extends TopicListAdapter {
    private static final long ADVER_INTERVAL_MS = 5000;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int adverIndex;
    /**
     * Guards resume, so a second call does not post a second runnable and double the pace.
     */
    private boolean running;

    private final Runnable nextAdver = new Runnable() {
        @Override
        public void run() {
            adverIndex++;
            notifyDataSetChanged();
            // Reposts itself, so the rotation continues until pause removes it.
            handler.postDelayed(this, ADVER_INTERVAL_MS);
        }
    };

    public SquareTopicAdapter(Context context, ArrayList<Object> items, boolean isSquareTab) {
        super(context, items, isSquareTab ? TopicContentView.BOTTOM_LEFT : TopicContentView.BOTTOM_RIGHT);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Any item that is not a topic is treated as an advert list and cast to List in getView.
        return items.get(position) instanceof CommunityTopic ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object item = items.get(position);
        if (item instanceof CommunityTopic) {
            return getTopicView((CommunityTopic) item, convertView, parent);
        }
        List<?> advers = (List<?>) item;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_community_advert, parent, false);
        }
        ImageView image = (ImageView) convertView.findViewById(R.id.advert_image);
        // An empty list returns the row without loading an image or setting a click.
        if (advers.isEmpty()) {
            return convertView;
        }
        // Rotates with modulo: with 3 adverts, an index of 7 shows advert 1.
        final Adver adver = (Adver) advers.get(adverIndex % advers.size());
        Glide.with(context).load(adver.adverUrl).into(image);
        image.setContentDescription(adver.name);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the advert's page only when it has a jump URL and the context is an
                // Activity.
                if (!TextUtils.isEmpty(adver.adverJpumpUrl) && context instanceof Activity) {
                    AdverJumpUtil.open((Activity) context, adver, false);
                }
            }
        });
        return convertView;
    }

    @Override
    public void resume() {
        if (!running) {
            running = true;
            handler.postDelayed(nextAdver, ADVER_INTERVAL_MS);
        }
    }

    @Override
    public void pause() {
        running = false;
        handler.removeCallbacks(nextAdver);
    }

    @Override
    public void release() {
        pause();
    }
}
