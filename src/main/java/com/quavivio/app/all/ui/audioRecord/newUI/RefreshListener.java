/*
 * Passes each pull-to-refresh of the recording list to its AudioListActivity, whose finishLoading
 * handles it; the listener keeps only that activity.
 */
package com.quavivio.app.all.ui.audioRecord.newUI;

import android.support.v7.widget.RecyclerView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

/** Pulled up from the end: the older recordings load. */
class RefreshListener implements PullToRefreshBase.OnRefreshListener<RecyclerView> {
    private final AudioListActivity activity;

    RefreshListener(AudioListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRefresh(PullToRefreshBase<RecyclerView> refreshView) {
        // Nothing is fetched here; whatever the pull should trigger happens in finishLoading.
        activity.finishLoading();
    }
}
