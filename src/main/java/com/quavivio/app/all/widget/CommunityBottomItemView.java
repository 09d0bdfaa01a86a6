/*
 * Builds one item of the community bottom bar by inflating an icon-and-title layout into itself
 * and filling it from the view's XML attributes. Every constructor ends in init, which inflates,
 * binds the two children, reads the icon drawable and title string, and then pushes them into the
 * ImageView and TextView, in that order.
 */
package com.quavivio.app.all.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavivio.app.all.R;

public class CommunityBottomItemView extends RelativeLayout {
    private Drawable iconDrawable = null;
    private String titleText = "";

    public CommunityBottomItemView(Context context) {
        this(context, null);
    }

    public CommunityBottomItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CommunityBottomItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Inflation must come before findViews, because the icon and title children only exist
        // once the layout has been attached to this view.
        LayoutInflater.from(getContext()).inflate(R.layout.community_bottom_float_bar_item, this);
        findViews();
        TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.community_bottom_item_bar);
        if (array != null) {
            // index 0: icon, index 1: title
            iconDrawable = array.getDrawable(0);
            titleText = array.getString(1);
            array.recycle();
        }
        // Runs only after both the views are bound and the attributes are read, so the children
        // show the values given in XML.
        refresh();
    }

    private TextView title;
    private ImageView icon;

    private void findViews() {
        icon = (ImageView) findViewById(R.id.item_icon);
        title = (TextView) findViewById(R.id.item_title);
    }

    private void refresh() {
        icon.setImageDrawable(iconDrawable);
        title.setText(titleText);
    }
}
