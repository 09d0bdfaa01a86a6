/* Stands in for com.zhy.view.StickyNavLayout (hongyang's sticky header layout, not served): a header
 * (id_stickynavlayout_topview) that scrolls away above a tab bar (id_stickynavlayout_indicator), which
 * then sticks while the content below it (id_stickynavlayout_viewpager or _innerscrollview) fills the
 * rest; a pull down at the very top asks for a refresh. */
package com.zhy.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

public class StickyNavLayout extends LinearLayout {

    /** Told when the user pulls the layout down at its top, and when the refresh is over. */
    public interface OnRefreshListener {
        void onRefresh();

        void onRefreshCompleted();
    }

    private View top, indicator, content, innerScrollView, titleBar;
    private TextView titleView;
    private OnRefreshListener refreshListener;
    private final int touchSlop;
    private float lastY, pulled;
    private boolean dragging;

    public StickyNavLayout(Context context) {
        this(context, null);
    }

    public StickyNavLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    private View child(String name) {
        return findViewById(getResources().getIdentifier(name, "id", getContext().getPackageName()));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        top = child("id_stickynavlayout_topview");
        indicator = child("id_stickynavlayout_indicator");
        content = child("id_stickynavlayout_viewpager");
        if (content == null) {
            content = child("id_stickynavlayout_innerscrollview");
        }
    }

    /** The bar that turns opaque as the header scrolls away, and its title, shown once the header is gone. */
    public void setTitleView(View titleBar, TextView titleView) {
        this.titleBar = titleBar;
        this.titleView = titleView;
        onScrollChanged(0, getScrollY(), 0, 0);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    /** The list inside the content: the header comes back only once it is scrolled to its top. */
    public void setInnerScrollView(View view) {
        innerScrollView = view;
    }

    private int topHeight() {
        return top == null ? 0 : top.getMeasuredHeight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (content != null) {
            // the content fills what the sticking tab bar leaves
            int height = MeasureSpec.getSize(heightMeasureSpec) - (indicator == null ? 0 : indicator.getMeasuredHeight());
            content.getLayoutParams().height = height;
            content.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(0, height), MeasureSpec.EXACTLY));
            setMeasuredDimension(getMeasuredWidth(), topHeight() + (indicator == null ? 0 : indicator.getMeasuredHeight()) + height);
        }
    }

    private boolean innerAtTop() {
        return innerScrollView == null || !innerScrollView.canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getY();
                pulled = 0;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - lastY;
                boolean headerShown = getScrollY() < topHeight();
                if (Math.abs(dy) > touchSlop && ((headerShown && dy < 0) || (dy > 0 && innerAtTop()))) {
                    dragging = true;
                    lastY = ev.getY();
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getY();
                pulled = 0;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - lastY;
                lastY = ev.getY();
                if (getScrollY() == 0 && dy > 0) {
                    pulled += dy;
                } else {
                    scrollBy(0, (int) -dy);
                }
                return true;
            // A release leaves the header where it stopped, with no fling, unlike hongyang's
            // StickyNavLayout, which flings the header on with the finger's speed.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging && pulled > 4 * touchSlop && refreshListener != null) {
                    refreshListener.onRefresh();
                }
                dragging = false;
                pulled = 0;
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, Math.max(0, Math.min(y, topHeight())));
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        int height = topHeight();
        float shown = height == 0 ? 0 : (float) t / height;
        if (titleBar != null && titleBar.getBackground() != null) {
            titleBar.getBackground().mutate().setAlpha((int) (255 * shown));
        }
        if (titleView != null) {
            titleView.setVisibility(height > 0 && t >= height ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
