/*
 * An ExpandableListView that only passes on the constructor the layout inflater calls with XML
 * attributes.
 */
package com.quavivio.app.framework.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

/**
 * The grouped device list of the device search.
 */
public class ObservableListView extends ExpandableListView {

    public ObservableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
