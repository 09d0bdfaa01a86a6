/* Stands in for com.muzhi.camerasdk.view.ThumbnailImageView (the camera SDK, not served): a thumbnail
 * with a corner label that tells a GIF picture or how many pictures there are. */
package com.muzhi.camerasdk.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class ThumbnailImageView extends FrameLayout {
    private final ImageView imageView;
    private final TextView label;

    public ThumbnailImageView(Context context) {
        this(context, null);
    }

    public ThumbnailImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        label = new TextView(context);
        label.setTextColor(Color.WHITE);
        label.setBackgroundColor(Color.argb(128, 0, 0, 0));
        label.setTextSize(10);
        label.setVisibility(View.GONE);
        addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
    }

    public ImageView getImageView() {
        return imageView;
    }

    /** Labels the picture at path "GIF" when it is one. */
    public void setImageType(String path) {
        boolean gif = path != null && path.toLowerCase().endsWith(".gif");
        label.setText(gif ? "GIF" : "");
        label.setVisibility(gif ? View.VISIBLE : View.GONE);
    }

    /** Labels how many pictures there are (none when one or fewer). */
    public void setImageCountText(int count) {
        label.setText(count > 1 ? count + "张" : "");
        label.setVisibility(count > 1 ? View.VISIBLE : View.GONE);
    }
}
