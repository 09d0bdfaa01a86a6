/*
 * Places a hidden hint view over a list and switches it on and off. The constructor makes sure the
 * list sits in a FrameLayout and adds the hint as the frame's last child, so it draws on top. show
 * sets the picture, text, tap action and type together, and hide clears the type. createFooterView
 * builds the end-of-list row on its own.
 */
package com.quavivio.app.util;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavivio.app.all.R;

/**
 * A hint over a list (a picture and a line of text: no content, no network...), shown while the
 * list has nothing else to show. It lies on the list's frame (a frame is put around a list that
 * has none), so the list's rows keep their positions. Each hint may carry a type, which tells later
 * answers what is showing; a hint with a retry action calls it when tapped.
 */
public class HintView {
    private final View content;
    private final ImageView icon;
    private final TextView text;
    /**
     * The first of the types passed to show; 0 when none were given, and again after hide.
     */
    private int currentType;

    /**
     * The list must already have a parent, which is read at once.
     */
    public HintView(Context context, ListView listView) {
        ViewGroup parent = (ViewGroup) listView.getParent();
        if (!(parent instanceof FrameLayout)) {
            // The frame takes the list's index and layout params, so the surrounding layout keeps
            // its arrangement; the list then fills the frame.
            int index = parent.indexOfChild(listView);
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            parent.removeViewAt(index);
            FrameLayout frame = new FrameLayout(context);
            frame.addView(listView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            parent.addView(frame, index, params);
            parent = frame;
        }
        // Inflated with the frame as parent only for its layout params. It is added below, after
        // the list, so it draws above it.
        content = LayoutInflater.from(context).inflate(R.layout.list_hint, parent, false);
        icon = (ImageView) content.findViewById(R.id.hint_icon);
        text = (TextView) content.findViewById(R.id.hint_text);
        content.setVisibility(View.GONE);
        parent.addView(content);
    }

    /** Shows a hint that does nothing when tapped. */
    public void showHint(int iconRes, int textRes, int... types) {
        show(iconRes, textRes, null, types);
    }

    /** Shows a hint that calls retry when tapped (none: nothing). */
    public void show(int iconRes, int textRes, View.OnClickListener retry, int... types) {
        icon.setImageResource(iconRes);
        text.setText(textRes);
        // setOnClickListener makes a view clickable, so setClickable must come after it for a hint
        // without retry to stay non-clickable.
        content.setOnClickListener(retry);
        content.setClickable(retry != null);
        // Only the first type is kept; any extra values are ignored.
        currentType = types != null && types.length > 0 ? types[0] : 0;
        content.setVisibility(View.VISIBLE);
    }

    public void hide() {
        content.setVisibility(View.GONE);
        currentType = 0;
    }

    /** The type of the hint showing, 0 if none (or one without a type). */
    public int getCurrentType() {
        return currentType;
    }

    /** The row at the end of a list that has no more pages. */
    public static View createFooterView(Context context) {
        TextView footer = new TextView(context);
        footer.setText(R.string.no_more_data);
        footer.setGravity(Gravity.CENTER);
        footer.setTextColor(context.getResources().getColor(R.color.color_text_m));
        // Four times the space_2x dimension above and below the text.
        int pad = context.getResources().getDimensionPixelSize(R.dimen.space_2x) * 4;
        footer.setPadding(0, pad, 0, pad);
        return footer;
    }
}
