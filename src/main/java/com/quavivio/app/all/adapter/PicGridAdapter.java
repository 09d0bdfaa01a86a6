/*
 * Keeps a fixed two-cell grid. Cell 0 holds either the picked picture or an add-button
 * placeholder, and cell 1 always holds the red-packet button. A picture counts as picked exactly
 * when cell 0's ImageInfo has isAddButton false, which hasImages, getImages and getView all test.
 * addImage replaces cell 0 and tells the listener; clear resets it to a placeholder without
 * telling the listener.
 */
package com.quavivio.app.all.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.muzhi.camerasdk.view.ThumbnailImageView;
import com.quavivio.app.all.R;
import com.quavivio.app.all.bean.ImageInfo;

import java.io.File;
import java.util.ArrayList;

/**
 * The picture panel of a reply: its first cell is the reply's picture (an add button until one is
 * picked, a reply takes one), its second the red-packet button. Both buttons are items with
 * isAddButton set.
 */
public class PicGridAdapter extends BaseAdapter {

    /** Told when the picture is picked or dropped. */
    public interface OnChangeListener {
        void onChanged();
    }

    private final Context context;
    private final OnChangeListener listener;
    private final ImageInfo redPacketButton = button();
    /**
     * Never null: it is either a real picture or a fresh placeholder from button().
     */
    private ImageInfo picture = button();
    /**
     * 0 until set; while it is 0, cells keep their layout's own size.
     */
    private int columnWidth;

    public PicGridAdapter(Context context, OnChangeListener listener) {
        this.context = context;
        this.listener = listener;
    }

    private static ImageInfo button() {
        ImageInfo info = new ImageInfo();
        info.isAddButton = true;
        return info;
    }

    public void setColumnWidth(int columnWidth) {
        // Redraws only on an actual change, so repeated calls with the same width do nothing.
        if (this.columnWidth != columnWidth) {
            this.columnWidth = columnWidth;
            notifyDataSetChanged();
        }
    }

    /** Whether a picture is picked. */
    public boolean hasImages() {
        return !picture.isAddButton;
    }

    /** The picked pictures (none or one). */
    public ArrayList<ImageInfo> getImages() {
        ArrayList<ImageInfo> images = new ArrayList<>();
        if (hasImages()) {
            images.add(picture);
        }
        return images;
    }

    /** Drops the picked picture. */
    public void clear() {
        picture = button();
        notifyDataSetChanged();
    }

    /** The first cell: the picture, or the add button. */
    public ImageInfo getFirstItem() {
        return picture;
    }

    public ImageInfo getImageInfo(int position) {
        // Positions other than 0 and 1 give null.
        return position == 0 ? picture : position == 1 ? redPacketButton : null;
    }

    /** The picture the reply takes (it replaces one picked before). */
    public void addImage(ImageInfo image) {
        // A null image is ignored, and the listener is not called.
        if (image != null) {
            picture = image;
            notifyDataSetChanged();
            if (listener != null) {
                listener.onChanged();
            }
        }
    }

    @Override
    public int getCount() {
        // Always two cells, whatever is picked.
        return 2;
    }

    @Override
    public Object getItem(int position) {
        return getImageInfo(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_gridview_addtopic, parent, false);
        ThumbnailImageView thumbView = (ThumbnailImageView) view.findViewById(R.id.item_gridview_addtopic_iv);
        thumbView.getImageView().setScaleType(ImageView.ScaleType.CENTER_CROP);
        if (columnWidth > 0) {
            view.setLayoutParams(new AbsListView.LayoutParams(columnWidth, columnWidth));
        }
        // Cell 1 is checked first, so it shows the red-packet icon even when the picture cell is a
        // placeholder.
        if (position == 1) {
            thumbView.getImageView().setImageResource(R.drawable.reply_redpacket_button);
        } else if (picture.isAddButton) {
            thumbView.getImageView().setImageResource(R.drawable.sendmsg_addpic);
        } else {
            // Loads the picture from its file path, with placeholder and error images; the same
            // path is passed to setImageType.
            thumbView.setImageType(picture.getSource_image());
            Glide.with(context).load(new File(picture.getSource_image())).placeholder(R.drawable.image_default)
                    .error(R.drawable.image_default_error).centerCrop().into(thumbView.getImageView());
        }
        return view;
    }
}
