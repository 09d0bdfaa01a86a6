/*
 * Feeds a list view with the cities an offline-map search found, one row per city built from the
 * item_offline_city layout and filled by OfflineCityAdapter.bind. setData swaps the whole list in
 * and redraws at once.
 */
package com.quavivio.app.all.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quavivio.app.all.R;
import com.quavivio.app.all.bean.OfflineCityItem;

import java.util.ArrayList;

/** The cities an offline-map search found; an item's id is its city id. */
public class OfflineSearchAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Never null: the constructor starts it empty and setData turns a null list into an empty one,
     * so getCount needs no check.
     */
    private ArrayList<OfflineCityItem> data = new ArrayList<OfflineCityItem>();

    public OfflineSearchAdapter(Context context) {
        this.context = context;
    }

    public void setData(ArrayList<OfflineCityItem> data) {
        this.data = data == null ? new ArrayList<OfflineCityItem>() : data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public OfflineCityItem getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The int city id widens to the long row id.
        return data.get(position).cityID;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_offline_city, parent, false);
        }
        OfflineCityAdapter.bind(context, convertView, getItem(position));
        return convertView;
    }
}
