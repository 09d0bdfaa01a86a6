/*
 * A grid that measures to its full content height and turns taps on empty space into a separate
 * click. The measuring in onMeasure and the tap handling in onTouchEvent do not depend on each
 * other.
 */
package com.quavivio.app.all.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

/**
 * The picture grid of a topic or reply: it takes the height its rows need (it sits in a list), and
 * a tap between or beside the pictures goes to the blank-position listener.
 */
public class CommunityGridView extends GridView {
    private OnClickListener blankListener;

    public CommunityGridView(Context context) {
        super(context);
    }

    public CommunityGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CommunityGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnClickBlankPositionListener(OnClickListener listener) {
        blankListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An AT_MOST height this large lets the grid report the height of every row. The value is
        // shifted right by two because a MeasureSpec keeps its mode in the top two bits.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Once a blank listener is set, every event over no item is consumed, so the up event
        // arrives here and fires one click. Touches over items go on to the grid.
        if (blankListener != null && isEnabled()
                && pointToPosition((int) event.getX(), (int) event.getY()) == INVALID_POSITION) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                blankListener.onClick(this);
            }
            return true;
        }
        return super.onTouchEvent(event);
    }
}
