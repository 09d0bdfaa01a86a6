package com.quavivio.app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.quavivio.app.all.bean.CommunityShare;

/**
 * Keeps what a screen shares (a CommunityShare) and fetches its picture in the background, ready
 * for the moment the user shares.
 */
public class ShareHelper {
    private static final int SIZE = 150;

    private CommunityShare share;
    private Bitmap bitmap;
    private Context context;
    private SimpleTarget<Bitmap> target;

    public CommunityShare getShare() {
        return share;
    }

    /** Keeps the share and fetches its picture. */
    public void setShare(Context context, CommunityShare share) {
        this.share = share;
        loadBitmap(context, share);
    }

    /** Lets an earlier picture go and fetches the share's; getBitmap() has it once it arrived. */
    public void loadBitmap(Context context, CommunityShare share) {
        release();
        if (share == null || StringUtils.isEmpty(share.getImg())) {
            return;
        }
        this.context = context.getApplicationContext();
        target = new SimpleTarget<Bitmap>(SIZE, SIZE) {
            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                bitmap = resource;
            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                bitmap = null;
            }
        };
        Glide.with(this.context).asBitmap().load(share.getImg()).into(target);
    }

    /** The share's picture, or null while it has not arrived. */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /** Stops a fetch and lets the picture go. */
    public void release() {
        if (context != null && target != null) {
            Glide.with(context).clear(target);
        }
        target = null;
        bitmap = null;
    }
}
