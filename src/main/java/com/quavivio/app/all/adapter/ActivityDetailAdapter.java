/*
 * Adapts an event's detail to a list: row 0 is the head with the event's picture and facts, and
 * each later row is one block of its description, shown as a picture when the block has an image
 * and as text otherwise. Pictures are loaded through one Glide request manager, and every image
 * view handed to it is kept so release can stop the loads. Picture rows are sized to the root
 * view's width, falling back to the screen width, with a height kept in the block's proportions.
 */
package com.quavivio.app.all.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.quavivio.app.all.R;
import com.quavivio.app.all.bean.CommunityActContent;
import com.quavivio.app.all.bean.CommunityActDetail;
import com.quavivio.app.util.DateTimeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of an event's detail: a head (picture, title, time, place, organizer, how many signed
 * up), then the description's blocks, text or picture. Pictures fill the width of the screen's
 * root view and keep their proportions.
 */
public class ActivityDetailAdapter extends BaseAdapter {
    private static final int HEAD = 0, TEXT = 1, PICTURE = 2;

    private final Context context;
    private final View rootView;
    private final RequestManager images;
    /**
     * Image views that were given a load; release clears them, and load adds each view only once
     * even when it is reused.
     */
    private final List<ImageView> loading = new ArrayList<ImageView>();
    private CommunityActDetail detail;

    public ActivityDetailAdapter(Context context, CommunityActDetail detail, View rootView) {
        this.context = context;
        this.detail = detail;
        this.rootView = rootView;
        this.images = Glide.with(context);
    }

    public void setDetail(CommunityActDetail detail) {
        // Rows aren't redrawn here; the list shows the new detail the next time it binds its rows.
        this.detail = detail;
    }

    /** Stops the pictures still loading; the rows stay as they are. */
    public void release() {
        for (ImageView iv : loading) {
            images.clear(iv);
        }
        loading.clear();
    }

    @Override
    public int getCount() {
        // No detail gives an empty list; otherwise the head plus one row per content block.
        return detail == null ? 0 : 1 + detail.getContent().getList().size();
    }

    @Override
    public Object getItem(int position) {
        return position == 0 ? detail : detail.getContent().getList().get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return HEAD;
        }
        // A block with any image, even an empty string, counts as a picture.
        return detail.getContent().getList().get(position - 1).getImg() != null ? PICTURE : TEXT;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        switch (getItemViewType(position)) {
            case HEAD:
                return head(convertView, parent);
            case PICTURE:
                return picture((CommunityActContent) getItem(position), (ImageView) convertView);
            default:
                // A recycled text row is cast straight back, so the text layout's root must be a
                // TextView.
                TextView tv = (TextView) (convertView != null ? convertView
                        : LayoutInflater.from(context).inflate(R.layout.act_detail_text, parent, false));
                tv.setText(((CommunityActContent) getItem(position)).getText());
                return tv;
        }
    }

    private View head(View convertView, ViewGroup parent) {
        View v = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.act_detail_head, parent, false);
        ((TextView) v.findViewById(R.id.act_title)).setText(detail.getTitle());
        ((TextView) v.findViewById(R.id.act_time)).setText(
                DateTimeUtils.formatTimeRange(context, detail.getBegtime(), detail.getEndtime(), true));
        ((TextView) v.findViewById(R.id.act_location)).setText(detail.getLocation());
        ((TextView) v.findViewById(R.id.act_organizer)).setText(detail.getOrganizer());
        ((TextView) v.findViewById(R.id.act_registered)).setText(detail.getLimit() > 0
                ? context.getString(R.string.act_registered_of, detail.getRegistered(), detail.getLimit())
                : context.getString(R.string.act_registered, detail.getRegistered()));
        load(detail.getPic(), (ImageView) v.findViewById(R.id.act_pic));
        return v;
    }

    private View picture(CommunityActContent block, ImageView iv) {
        if (iv == null) {
            iv = new ImageView(context);
            // FIT_XY fills the box set below, which already has the picture's proportions, so
            // nothing is distorted. It is set only on new views; reused ones keep it.
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
        }
        // Before the root view is laid out its width is 0, so the screen's width is used instead.
        int width = rootView != null && rootView.getWidth() > 0 ? rootView.getWidth()
                : context.getResources().getDisplayMetrics().widthPixels;
        // Integer arithmetic: a width of 1080 and an 800×600 block give 1080 * 600 / 800 = 810; a
        // block width of 0 or less gives half the width.
        int height = block.getWidth() > 0 ? width * block.getHeight() / block.getWidth() : width / 2;
        iv.setLayoutParams(new AbsListView.LayoutParams(width, height));
        load(block.getImg(), iv);
        return iv;
    }

    private void load(String url, ImageView iv) {
        images.load(url).placeholder(R.drawable.image_default).error(R.drawable.image_default_error).into(iv);
        if (!loading.contains(iv)) {
            loading.add(iv);
        }
    }
}
