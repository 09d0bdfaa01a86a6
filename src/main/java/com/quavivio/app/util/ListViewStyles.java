package com.quavivio.app.util;

import android.content.Context;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshRecyclerView;
import com.quavivio.app.all.R;

/**
 * The look of the app's pull-to-refresh lists: the words shown while pulling either end.
 */
public class ListViewStyles {

    public static void applyStyle(PullToRefreshListView listView) {
        setLabels(listView);
        listView.setScrollingWhileRefreshingEnabled(true);
    }

    public static void setDefaultStyle(PullToRefreshRecyclerView recyclerView) {
        setLabels(recyclerView);
    }

    private static void setLabels(PullToRefreshBase<?> list) {
        Context context = list.getContext();
        ILoadingLayout start = list.getLoadingLayoutProxy(true, false);
        start.setPullLabel(context.getString(R.string.pull_to_refresh));
        start.setReleaseLabel(context.getString(R.string.release_to_refresh));
        start.setRefreshingLabel(context.getString(R.string.refreshing));
        ILoadingLayout end = list.getLoadingLayoutProxy(false, true);
        end.setPullLabel(context.getString(R.string.pull_to_load_more));
        end.setReleaseLabel(context.getString(R.string.release_to_load_more));
        end.setRefreshingLabel(context.getString(R.string.loading));
    }

    /** Pulls the list down as a user would, which starts its refresh; nothing while it has no list. */
    public static void autoRefresh(PullToRefreshListView listView) {
        autoRefresh(listView, true);
    }

    /** Starts the list's refresh, showing the pull-down header (scroll) or not. */
    public static void autoRefresh(PullToRefreshListView listView, boolean scroll) {
        if (listView != null && !listView.isRefreshing()) {
            listView.setRefreshing(scroll);
        }
    }
}
