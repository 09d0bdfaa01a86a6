/*
 * Builds emoji keyboard pages for one EditText and installs them in a ViewPager. init splits the
 * values of EmojiUtil.EMOJI into pages, each a 7-column grid whose clicks edit the field directly.
 * It wraps the pages in a new EmojiPagerAdapter and binds the optional page indicator to the pager
 * last.
 */
package com.quavivio.app.all.widget;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavivio.app.all.adapter.EmojiPagerAdapter;
import com.quavivio.app.util.EmojiUtil;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * The emoji keyboard of a text field: pages of emoji (EmojiUtil's, 20 a page, then a delete key)
 * in the pager, its dots in the indicator; a tap writes the emoji at the cursor.
 */
public class EmojiKeyboardHelper {
    private static final int PER_PAGE = 20;
    private static final String DELETE = "\u232B";

    /** The adapter passed in is replaced by one of the emoji pages (callers pass none yet). */
    public static EmojiPagerAdapter init(Activity activity, final EditText edit, ViewPager pager,
                                         EmojiPagerAdapter adapter, CirclePageIndicator indicator) {
        // Emoji appear in the order the map's values() gives.
        List<String> all = new ArrayList<>(EmojiUtil.EMOJI.values());
        List<RelativeLayout> pages = new ArrayList<>();
        // Each page holds up to 20 emoji plus the delete key, three rows of seven. For example, 45
        // emoji make pages of 20, 20 and 5, each ending in delete. With no emoji, no pages are
        // built and the pager gets an empty adapter.
        for (int from = 0; from < all.size(); from += PER_PAGE) {
            // The slice is copied so the delete key added next doesn't reach into the full list;
            // the click listener below reads this same copy.
            final List<String> cells = new ArrayList<>(all.subList(from, Math.min(all.size(), from + PER_PAGE)));
            cells.add(DELETE);
            GridView grid = new GridView(activity);
            grid.setNumColumns(7);
            grid.setGravity(Gravity.CENTER);
            grid.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, cells) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    TextView view = (TextView) super.getView(position, convertView, parent);
                    view.setGravity(Gravity.CENTER);
                    view.setTextSize(22);
                    return view;
                }
            });
            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    String cell = cells.get(position);
                    if (DELETE.equals(cell)) {
                        // A key down and up pair lets the field treat delete as a backspace key.
                        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
                    } else {
                        // With no cursor the selection is -1, which is clamped to 0. min and max
                        // handle a selection made backwards, so the emoji replaces whatever text
                        // is selected.
                        int start = Math.max(edit.getSelectionStart(), 0);
                        int end = Math.max(edit.getSelectionEnd(), 0);
                        edit.getText().replace(Math.min(start, end), Math.max(start, end), cell);
                    }
                }
            });
            RelativeLayout page = new RelativeLayout(activity);
            page.addView(grid, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            pages.add(page);
        }
        EmojiPagerAdapter emojiAdapter = new EmojiPagerAdapter(pages);
        pager.setAdapter(emojiAdapter);
        if (indicator != null) {
            // The indicator reads the pager's adapter, so it is bound only after setAdapter.
            indicator.setViewPager(pager);
        }
        return emojiAdapter;
    }
}
