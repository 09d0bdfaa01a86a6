/*
 * A category picker that shows one list two ways: a horizontal tab strip and a drop-down panel of
 * rows of four cells. setCategoryData rebuilds both. Every pick goes through select, which marks
 * the same index in both views, scrolls the strip to center that tab and closes the panel. The
 * listener is told only when the user made the pick and it changed the selection.
 */
package com.quavivio.app.all.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavivio.app.all.R;
import com.quavivio.app.all.bean.ActCategory;

import java.util.ArrayList;
import java.util.List;

/**
 * The category bar of the event list: a strip of categories that scrolls sideways, and a button
 * that drops down all of them in rows. Picking one (in either, or by switching to the next or the
 * previous) marks it, closes the drop-down and tells the listener.
 */
public class HScrollAndDropDownView extends LinearLayout {
    private static final int COLUMNS = 4;

    public interface CategoryClickListener {
        void onClick(ActCategory actCategory);
    }

    private final HorizontalScrollView scroller;
    private final LinearLayout strip;
    private final ImageView dropButton;
    private final LinearLayout dropPanel;
    /**
     * tabs and cells hold one TextView per category at the same index; select relies on both lists
     * having the category list's size.
     */
    private final List<TextView> tabs = new ArrayList<TextView>();
    private final List<TextView> cells = new ArrayList<TextView>();
    private ArrayList<ActCategory> categories = new ArrayList<ActCategory>();
    /**
     * The index of the marked category, -1 before any; switchCategory steps from it.
     */
    private int selected = -1;
    private CategoryClickListener listener;

    public HScrollAndDropDownView(Context context) {
        this(context, null);
    }

    public HScrollAndDropDownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundColor(getResources().getColor(R.color.white));

        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        int barHeight = getResources().getDimensionPixelSize(R.dimen.space_9x);
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, barHeight));
        scroller = new HorizontalScrollView(context);
        scroller.setHorizontalScrollBarEnabled(false);
        bar.addView(scroller, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        strip = new LinearLayout(context);
        strip.setId(R.id.category_strip);
        scroller.addView(strip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        dropButton = new ImageView(context);
        dropButton.setId(R.id.category_drop_button);
        dropButton.setImageResource(R.drawable.icon_down);
        dropButton.setScaleType(ImageView.ScaleType.CENTER);
        dropButton.setContentDescription(context.getString(R.string.all_categories));
        bar.addView(dropButton, new LayoutParams(barHeight, barHeight));
        dropButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The one button toggles the panel. If the panel was open, collapseDropDown closes
                // it; otherwise the panel opens and the arrow flips.
                if (!collapseDropDown()) {
                    dropPanel.setVisibility(VISIBLE);
                    dropButton.setImageResource(R.drawable.icon_up);
                }
            }
        });

        dropPanel = new LinearLayout(context);
        dropPanel.setId(R.id.category_drop_panel);
        dropPanel.setOrientation(VERTICAL);
        dropPanel.setVisibility(GONE);
        addView(dropPanel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setMyItemClickListener(CategoryClickListener listener) {
        this.listener = listener;
    }

    /** Shows the categories with the one at selectedIndex marked (the listener is not told). */
    public void setCategoryData(ArrayList<ActCategory> data, int selectedIndex) {
        categories = data == null ? new ArrayList<ActCategory>() : data;
        strip.removeAllViews();
        dropPanel.removeAllViews();
        tabs.clear();
        cells.clear();
        // Each tab gets horizontal padding of three times space_2x.
        int pad = getResources().getDimensionPixelSize(R.dimen.space_2x) * 3;
        LinearLayout row = null;
        for (int i = 0; i < categories.size(); i++) {
            TextView tab = label(categories.get(i), i);
            tab.setPadding(pad, 0, pad, 0);
            strip.addView(tab, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
            tabs.add(tab);
            // A new row starts every COLUMNS categories, so row is already set when the first cell
            // is added.
            if (i % COLUMNS == 0) {
                row = new LinearLayout(getContext());
                dropPanel.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT,
                        getResources().getDimensionPixelSize(R.dimen.space_9x)));
            }
            TextView cell = label(categories.get(i), i);
            row.addView(cell, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            cells.add(cell);
        }
        // Pads the last row with blank views so its cells keep a quarter of the width. With 6
        // categories, 6 % 4 is 2, and views are added for i = 2 and 3. A full last row or an empty
        // list gives 0 and adds none.
        for (int i = categories.size() % COLUMNS; i > 0 && i < COLUMNS; i++) {
            row.addView(new View(getContext()), new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        // tell is false, so rebuilding the data never fires the listener; an index outside the
        // list marks nothing.
        select(selectedIndex, false);
    }

    /** Closes the drop-down; false if it was not open. */
    public boolean collapseDropDown() {
        if (dropPanel.getVisibility() != VISIBLE) {
            return false;
        }
        dropPanel.setVisibility(GONE);
        dropButton.setImageResource(R.drawable.icon_down);
        return true;
    }

    /** Picks the next category (or the previous one); nothing past either end. */
    public void switchCategory(boolean next) {
        // Steps past the first or last category are ignored by select.
        select(selected + (next ? 1 : -1), true);
    }

    /**
     * Each category gets two labels from here, one for the strip and one for the panel, and both
     * select the same index.
     */
    private TextView label(ActCategory category, final int index) {
        TextView tv = new TextView(getContext());
        tv.setText(category.getName());
        tv.setGravity(Gravity.CENTER);
        tv.setSingleLine(true);
        tv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                select(index, true);
            }
        });
        return tv;
    }

    private void select(int index, boolean tell) {
        // Invalid indexes, including any index on an empty list, leave the selection and the views
        // unchanged.
        if (index < 0 || index >= categories.size()) {
            return;
        }
        // This is compared before selected is overwritten. Picking the marked category again still
        // closes the panel but tells no one.
        boolean changed = index != selected;
        selected = index;
        for (int i = 0; i < tabs.size(); i++) {
            mark(tabs.get(i), i == index);
            mark(cells.get(i), i == index);
        }
        final TextView tab = tabs.get(index);
        // Posted so it runs after layout, when freshly added tabs have positions. It centers the
        // tab: left 300 and width 100 in a 500-wide scroller give 300 - 200 = 100. A tab near the
        // start clamps to 0.
        scroller.post(new Runnable() {
            @Override
            public void run() {
                scroller.smoothScrollTo(Math.max(0, tab.getLeft() - (scroller.getWidth() - tab.getWidth()) / 2), 0);
            }
        });
        collapseDropDown();
        if (tell && changed && listener != null) {
            listener.onClick(categories.get(index));
        }
    }

    private void mark(TextView tv, boolean on) {
        tv.setSelected(on);
        tv.setTextColor(getResources().getColor(on ? R.color.color_main : R.color.color_text_h));
        tv.setTypeface(on ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
    }
}
