/*
 * Changes a pull-to-refresh list's mode once paging ends. onNoMoreData keeps pull-down refresh
 * wherever it was allowed. addNoMoreFooter adds a closing row and turns all pulling off.
 */
package com.quavivio.app.util;

import android.view.LayoutInflater;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.quavivio.app.all.R;
import com.quavivio.app.all.widget.PullToRefreshStickyHeaderList;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The end of a paged list: once a page comes back empty, pulling up to load more stops.
 */
public class FooterHelper {

    public static void onNoMoreData(PullToRefreshListView listView) {
        PullToRefreshBase.Mode mode = listView.getMode();
        // BOTH becomes pull-down only, so refreshing still works, and end-only becomes disabled.
        // Lists that are start-only or already disabled are left as they are.
        if (mode == PullToRefreshBase.Mode.BOTH) {
            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        } else if (mode == PullToRefreshBase.Mode.PULL_FROM_END) {
            listView.setMode(PullToRefreshBase.Mode.DISABLED);
        }
    }

    /** Ends a sticky-header list: a "no more" row under it, and no more pulling up. */
    public static void addNoMoreFooter(PullToRefreshStickyHeaderList list) {
        StickyListHeadersListView view = list.getRefreshableView();
        // The check keeps repeated calls from stacking footers; a list that already has any footer
        // gets none.
        if (view.getFooterViewsCount() == 0) {
            TextView footer = (TextView) LayoutInflater.from(list.getContext())
                    .inflate(R.layout.list_no_more_footer, view.getWrappedList(), false);
            // Added with null data and not selectable, so tapping the row does nothing.
            view.addFooterView(footer, null, false);
        }
        // DISABLED also stops pulling down to refresh.
        list.setMode(PullToRefreshBase.Mode.DISABLED);
    }
}
