/*
 * Plugs a sticky-header list into the pull-to-refresh framework. The base class calls
 * createRefreshableView to build the inner list, and it polls the two isReadyFor methods to decide
 * whether a vertical drag should start a refresh from the top or from the bottom. Both checks
 * inspect the wrapped ListView's visible children, and both treat an empty list as ready.
 */
package com.quavivio.app.all.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import com.quavivio.app.all.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class PullToRefreshStickyHeaderList extends PullToRefreshBase<StickyListHeadersListView>
{

	@Override
	protected StickyListHeadersListView createRefreshableView(Context context, AttributeSet attrs) {
		return createStickyListView(context, attrs);
	}

	public PullToRefreshStickyHeaderList(Context context) {
		super(context);
	}

	public PullToRefreshStickyHeaderList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PullToRefreshStickyHeaderList(Context context, Mode mode) {
		super(context, mode);
	}

	public PullToRefreshStickyHeaderList(Context context, Mode mode, AnimationStyle animStyle) {
		super(context, mode, animStyle);
	}

	@Override
	public final Orientation getPullToRefreshScrollDirection() {
		return Orientation.VERTICAL;
	}

	protected StickyListHeadersListView createStickyListView(Context context, AttributeSet attrs) {
		StickyListHeadersListView stickyListView = new StickyListHeadersListView(context, attrs);
		stickyListView.setId(R.id.ptr_sticky_header);
		return stickyListView;
	}

	@Override
	protected boolean isReadyForPullEnd() {
		boolean bWup = false;
		StickyListHeadersListView refreshView = getRefreshableView();
		if (refreshView.getWrappedList().getChildCount() != 0)
		{
			ListView listView = refreshView.getWrappedList();
			// The end is reached only when the last visible child fits within the view's height
			// and is also the adapter's last item; for 20 items, the last visible position must be
			// 19.
			View lastVisibleChild = listView.getChildAt(listView.getChildCount() - 1);
			int positionInList = refreshView.getLastVisiblePosition();
			int totalItemCount = refreshView.getAdapter().getCount();
			if (lastVisibleChild != null && lastVisibleChild.getBottom() <= refreshView.getHeight() &&
					positionInList + 1 == totalItemCount)
			{
				bWup = true;
			}
			else
			{
				bWup = false;
			}
		}
		else
		{
			// With no children there is nothing to scroll, so a pull from the end is allowed at
			// once.
			bWup = true;
		}
		return bWup;
	}

	@Override
	protected boolean isReadyForPullStart() {
		boolean bWup = false;
		StickyListHeadersListView refreshView = getRefreshableView();

		if (refreshView.getWrappedList().getChildCount() != 0)
		{
			// The child at index 0 is the first one on screen, and a partly scrolled first row has
			// a negative top, which fails the check below.
			View firstVisibleChild = refreshView.getWrappedList().getChildAt(0);
			// Ready at the start when the first visible position is 0 and its child's top is exactly 0.
			if (refreshView.getWrappedList().getFirstVisiblePosition() == 0 && firstVisibleChild.getTop() == 0)
			{
				bWup = true;
			}
			else
			{
				bWup = false;
			}
		}
		else
		{
			// An empty list likewise allows a pull from the start immediately.
			bWup = true;
		}
		return bWup;
	}

}
