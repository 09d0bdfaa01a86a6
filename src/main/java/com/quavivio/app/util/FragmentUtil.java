/*
 * When the hosting page resumes, reloads a topic list fragment that has a view and has loaded a
 * page; every other fragment is left alone.
 */
package com.quavivio.app.util;

import android.support.v4.app.Fragment;

import com.quavivio.app.all.community.TopicListFragment;

/**
 * What a page tells the fragment it shows when the page comes back to the front.
 */
public class FragmentUtil {

    /**
     * A topic list that has answered once reloads its first page: topics may have been posted,
     * answered or deleted while another screen was in front.
     */
    public static void onHostResume(Fragment fragment) {
        // A null view means the fragment's view is not created yet or already destroyed, so there
        // is nothing to fill.
        if (fragment instanceof TopicListFragment && fragment.getView() != null) {
            TopicListFragment list = (TopicListFragment) fragment;
            // A pageNo of 0 means nothing has loaded yet, and that first load is left to its own
            // path.
            if (list.pageNo > 0) {
                list.reload();
            }
        }
    }
}
