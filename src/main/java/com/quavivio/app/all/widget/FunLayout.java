/*
 * Arranges children in a grid of maxNum equal-width columns, filling rows left to right. onMeasure
 * gives every child the same column width and adds the tallest child of each row to the height.
 * onLayout places the children in the same order, using their measured heights. addItem also
 * records each view in a list that getItems returns.
 */
package com.quavivio.app.all.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/** Lays its items out in rows of maxNum items of equal width, one row under the other. */
public class FunLayout extends ViewGroup {
    private final List<View> items = new ArrayList<View>();
    private int maxNum = 1;

    public FunLayout(Context context) {
        super(context);
    }

    public FunLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxNum(int maxNum) {
        // Values below 1 become 1, so the column width never divides by zero.
        this.maxNum = Math.max(1, maxNum);
        requestLayout();
    }

    public void addItem(View item) {
        items.add(item);
        addView(item);
    }

    public Iterable<View> getItems() {
        return items;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Example: width 330, padding 15 on each side and maxNum 3 give cells of 100. Any
        // remainder from the division is left unused at the right.
        int cell = (width - getPaddingLeft() - getPaddingRight()) / maxNum;
        int height = getPaddingTop() + getPaddingBottom(), rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            // A row closes at its last column or at the last child, so a short final row still
            // adds its height.
            if (i % maxNum == maxNum - 1 || i == getChildCount() - 1) {
                height += rowHeight;
                rowHeight = 0;
            }
        }
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int cell = (r - l - getPaddingLeft() - getPaddingRight()) / maxNum;
        int top = getPaddingTop(), rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int left = getPaddingLeft() + (i % maxNum) * cell;
            // Each child keeps its own measured height; shorter children in a row leave a gap
            // below rather than stretching.
            child.layout(left, top, left + cell, top + child.getMeasuredHeight());
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            // Only full rows move top down; a partial last row needs no move because nothing
            // follows it.
            if (i % maxNum == maxNum - 1) {
                top += rowHeight;
                rowHeight = 0;
            }
        }
    }
}
