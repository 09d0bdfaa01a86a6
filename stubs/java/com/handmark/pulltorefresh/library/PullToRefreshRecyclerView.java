/*
 * Stands in for PullToRefreshRecyclerView, which the served PullToRefresh library
 * (com.github.chrisbanes.pulltorefresh 2.1.1) lacks and apps add beside it: pull-to-refresh around
 * a RecyclerView, ready to pull when the list shows its first or last row whole.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class PullToRefreshRecyclerView extends PullToRefreshBase<RecyclerView> {

    public PullToRefreshRecyclerView(Context context) {
        super(context);
    }

    public PullToRefreshRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public Orientation getPullToRefreshScrollDirection() {
        return Orientation.VERTICAL;
    }

    @Override
    protected RecyclerView createRefreshableView(Context context, AttributeSet attrs) {
        RecyclerView view = new RecyclerView(context, attrs);
        view.setId(View.generateViewId());
        return view;
    }

    @Override
    protected boolean isReadyForPullStart() {
        RecyclerView list = getRefreshableView();
        if (list.getChildCount() == 0) {
            return true;
        }
        View first = list.getChildAt(0);
        return list.getChildAdapterPosition(first) == 0 && first.getTop() >= list.getPaddingTop();
    }

    @Override
    protected boolean isReadyForPullEnd() {
        RecyclerView list = getRefreshableView();
        if (list.getChildCount() == 0 || list.getAdapter() == null) {
            return true;
        }
        View last = list.getChildAt(list.getChildCount() - 1);
        return list.getChildAdapterPosition(last) == list.getAdapter().getItemCount() - 1
                && last.getBottom() <= list.getHeight() - list.getPaddingBottom();
    }
}
