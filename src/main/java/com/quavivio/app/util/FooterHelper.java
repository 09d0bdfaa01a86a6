package com.quavivio.app.util;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

/**
 * The end of a paged list: once a page comes back empty, pulling up to load more stops.
 */
public class FooterHelper {

    public static void onNoMoreData(PullToRefreshListView listView) {
        PullToRefreshBase.Mode mode = listView.getMode();
        if (mode == PullToRefreshBase.Mode.BOTH) {
            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        } else if (mode == PullToRefreshBase.Mode.PULL_FROM_END) {
            listView.setMode(PullToRefreshBase.Mode.DISABLED);
        }
    }
}
