/*
 * Lists sex names as rows and ticks the one whose 1-based number equals the current sex, so
 * names[0] is sex 1. A tap stores that row's number, redraws to move the tick, then passes the
 * number and name to the listener if one is set.
 */
package com.quavivio.app.all.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quavivio.app.all.R;

/**
 * The sexes to choose from (names in order: sex 1, 2, ...), the current one ticked. A tap on a
 * row tells the listener the sex and its name.
 */
public class GenderAdapter extends BaseAdapter {

    public interface OnGenderSelectedListener {
        void onGenderSelected(int sex, String text);
    }

    private final Context context;
    private final String[] names;
    /**
     * 1-based, so a value of 0 or above names.length ticks no row.
     */
    private int sex;
    private OnGenderSelectedListener listener;

    public GenderAdapter(Context context, String[] names, int sex) {
        this.context = context;
        this.names = names;
        this.sex = sex;
    }

    public void setOnGenderSelectedListener(OnGenderSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return names.length;
    }

    @Override
    public String getItem(int position) {
        return names[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_gender, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.gender_name)).setText(names[position]);
        // Example: the row at position 1 is ticked when sex is 2.
        convertView.findViewById(R.id.gender_checked).setVisibility(position + 1 == sex ? View.VISIBLE : View.INVISIBLE);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before notifying, so the redraw already shows the new tick.
                sex = position + 1;
                notifyDataSetChanged();
                if (listener != null) {
                    listener.onGenderSelected(sex, names[position]);
                }
            }
        });
        return convertView;
    }
}
