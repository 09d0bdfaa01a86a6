/*
 * Draws a separator below each visible row of a RecyclerView. getItemOffsets reserves height
 * pixels under every item, and onDraw paints a rectangle into that gap for each attached child,
 * which is shorter for every row but the adapter's last one.
 */
package com.quavivio.app.all.decoration;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A thin line under each row of a list. The lines between rows start shortLength pixels in from
 * the left; the line under the last row runs the full width.
 */
public class SeparatorItemDecoration extends RecyclerView.ItemDecoration {
    private final int height;
    private final int shortLength;
    private final Paint paint = new Paint();

    public SeparatorItemDecoration(int height, int color, int shortLength) {
        this.height = height;
        this.shortLength = shortLength;
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Every item, the last included, gets height pixels of space at its bottom, and onDraw
        // fills exactly that space.
        outRect.set(0, 0, 0, height);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int count = parent.getChildCount();
        // The last row is found from the adapter's item count, not from the child count, so only
        // the real last item draws a full-width line even while other rows are off screen.
        int last = parent.getAdapter() == null ? -1 : parent.getAdapter().getItemCount() - 1;
        for (int i = 0; i < count; i++) {
            View child = parent.getChildAt(i);
            // Example: with paddingLeft 0 and shortLength 48, inner lines run from x = 48 and the
            // last row's line from x = 0, both ending at the width minus paddingRight.
            int left = parent.getChildAdapterPosition(child) == last ? parent.getPaddingLeft()
                    : parent.getPaddingLeft() + shortLength;
            // The line starts below the child's bottom margin, so it sits right under the margin
            // rather than over it.
            int top = child.getBottom() + ((RecyclerView.LayoutParams) child.getLayoutParams()).bottomMargin;
            c.drawRect(left, top, parent.getWidth() - parent.getPaddingRight(), top + height, paint);
        }
    }
}
