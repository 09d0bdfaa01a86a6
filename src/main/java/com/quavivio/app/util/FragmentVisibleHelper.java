/*
 * When a fragment becomes visible, starts the first load of a topic list still waiting for its
 * result; other fragments are ignored.
 */
package com.quavivio.app.util;

import android.support.v4.app.Fragment;

import com.quavivio.app.all.community.TopicListFragment;

/** A topic list that comes into view for the first time loads its first page if none came yet. */
public class FragmentVisibleHelper {

    public static void onVisible(Fragment fragment) {
        if (fragment instanceof TopicListFragment) {
            TopicListFragment list = (TopicListFragment) fragment;
            if (list.resultPending) {
                // Paging is reset before the refresh begins, so the load that the refresh listener
                // starts sees the reset state. autoRefresh skips a list that is already
                // refreshing.
                list.resetPaging();
                ListViewStyles.autoRefresh(list.pullRefreshView);
            }
        }
    }
}
