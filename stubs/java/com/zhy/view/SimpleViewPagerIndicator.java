/* Stands in for com.zhy.view (hongyang's StickyNavLayout widgets, not served): the tab titles above a ViewPager with a sliding line under the current one. */
package com.zhy.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SimpleViewPagerIndicator extends LinearLayout {
    private final Paint paint = new Paint();
    private ViewPager viewPager;
    private TextView[] titles = new TextView[0];
    private float lineHeight = 4;
    private int selectedColor = 0xFF1E6FD9;
    private int normalColor = 0xFF666666;
    private float lineOffset;
    private int selected;

    public SimpleViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setWillNotDraw(false);
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
    }

    /** The line's height, the selected and normal title colours, and the line's offset from the bottom. */
    public void setParams(float indicatorHeight, int selectedColor, int normalColor, float bottomOffset) {
        this.lineHeight = indicatorHeight;
        this.selectedColor = selectedColor;
        this.normalColor = normalColor;
        this.lineOffset = bottomOffset;
        changeTitleSelectedState(selected);
    }

    public void setTitles(String[] texts) {
        removeAllViews();
        titles = new TextView[texts.length];
        for (int i = 0; i < texts.length; i++) {
            final int index = i;
            TextView tv = new TextView(getContext());
            tv.setText(texts[i]);
            tv.setGravity(Gravity.CENTER);
            tv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (viewPager != null) {
                        viewPager.setCurrentItem(index);
                    }
                }
            });
            addView(tv, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            titles[i] = tv;
        }
        changeTitleSelectedState(0);
    }

    public void changeTitleSelectedState(int position) {
        selected = position;
        for (int i = 0; i < titles.length; i++) {
            titles[i].setTextColor(i == position ? selectedColor : normalColor);
        }
        scroll(position, 0);
    }

    /** Moves the line to the page at position plus the offset (0 to 1) towards the next. */
    public void scroll(int position, float offset) {
        scrollPosition = position + offset;
        invalidate();
    }

    private float scrollPosition;

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (titles.length == 0) {
            return;
        }
        float width = getWidth() / (float) titles.length;
        paint.setColor(selectedColor);
        float bottom = getHeight() - lineOffset;
        canvas.drawRect(scrollPosition * width, bottom - lineHeight, (scrollPosition + 1) * width, bottom, paint);
    }

    /** A small picture right of title position (0: none); a position without a title is passed over. */
    public void setTitleImage(int position, int drawable) {
        if (position >= 0 && position < titles.length) {
            titles[position].setCompoundDrawablesWithIntrinsicBounds(0, 0, drawable, 0);
        }
    }
}
