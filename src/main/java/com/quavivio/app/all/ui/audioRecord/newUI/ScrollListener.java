/*
 * Maps each scroll step's vertical delta to the action button. A positive dy (moving toward the
 * list's end) hides it, a negative dy shows it, and zero, as in a purely horizontal step, leaves
 * it as it is.
 */
package com.quavivio.app.all.ui.audioRecord.newUI;

import android.support.v7.widget.RecyclerView;

/** The action button hides while the list scrolls down and comes back when it scrolls up. */
class ScrollListener extends RecyclerView.OnScrollListener {
    private final AudioListActivity activity;

    ScrollListener(AudioListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (dy > 0) {
            activity.hideActionButton();
        } else if (dy < 0) {
            activity.showActionButton();
        }
    }
}
