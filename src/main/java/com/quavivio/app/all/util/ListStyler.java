/*
 * Sets the pull, release and refreshing labels of a pull-to-refresh list's loading layout at its
 * end.
 */
package com.quavivio.app.all.util;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshRecyclerView;

/**
 * The words of a list that is pulled up from its end to load older rows.
 */
public class ListStyler {
    public static void styleRefreshList(PullToRefreshRecyclerView list) {
        // The arguments false, true pick the end's layout alone; the start's labels are not
        // changed.
        ILoadingLayout end = list.getLoadingLayoutProxy(false, true);
        end.setPullLabel("上拉加载更早的录音");
        end.setReleaseLabel("松开加载");
        end.setRefreshingLabel("正在加载…");
    }
}
