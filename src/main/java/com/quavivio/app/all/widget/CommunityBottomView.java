/*
 * Hosts the community bottom floating bar by inflating a layout that holds three item views and
 * registering itself as the shared click listener for all of them. onClick routes each click by
 * view id to a per-item handler method.
 */
package com.quavivio.app.all.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.quavivio.app.all.R;

public class CommunityBottomView extends RelativeLayout implements View.OnClickListener {
    public CommunityBottomView(Context context) {
        this(context, null);
    }

    public CommunityBottomView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CommunityBottomView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateLayout(context);
    }

    private void inflateLayout(Context context) {
        LayoutInflater.from(context).inflate(R.layout.community_bottom_float_bar, this);
        // Binding must follow inflation, because the item views are looked up in the layout just
        // attached to this view.
        bindViews();
    }

    private void bindViews() {
        monitorItem = findViewById(R.id.item_monitor);
        carsItem = findViewById(R.id.item_cars);
        discoverItem = findViewById(R.id.item_discover);

        monitorItem.setOnClickListener(this);
        carsItem.setOnClickListener(this);
        discoverItem.setOnClickListener(this);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
    }

    private View monitorItem;
    private View carsItem;
    private View discoverItem;

    @Override
    public void onClick(View v) {
        // Dispatch keys on the clicked view's id, so an item only reaches a handler if its id
        // matches one of the case labels; any other id falls through and nothing happens.
        switch (v.getId()) {
            case R.id.item_cars:
                onCarsClicked();
                break;
            case R.id.item_discover:
                onDiscoverClicked();
                break;
        }
    }

    private void onCarsClicked() {
    }

    private void onDiscoverClicked() {
    }
}
