/* Stands in for com.zhy.view.ScrollManagerLayout (of hongyang's StickyNavLayout widgets, not served): a
 * vertical layout whose first child, the header, scrolls away (up to maxScrollY, its height) while the
 * rest stays; the code scrolls it back by scrollBy(0, -maxScrollY). */
package com.zhy.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrollManagerLayout extends LinearLayout {
    /** How far the layout scrolls: the height of its header. */
    public int maxScrollY;

    public ScrollManagerLayout(Context context) {
        this(context, null);
    }

    public ScrollManagerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        maxScrollY = getChildCount() > 0 ? getChildAt(0).getHeight() : 0;
        scrollTo(0, getScrollY());
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, Math.max(0, Math.min(y, maxScrollY)));
    }
}
