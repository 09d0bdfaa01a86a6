/*
 * Adapts a two-level list of offline-map city items for an ExpandableListView: each group is an
 * item, and its children are that item's children list. Groups and children share one row builder.
 * It fills the row through bind and attaches a click that reports the city ID, except for items of
 * cityType 1. Row IDs come from cityID, which hasStableIds declares stable.
 */
package com.quavivio.app.all.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.quavivio.app.all.R;
import com.quavivio.app.all.bean.OfflineCityItem;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The offline-map city list: the country package, the municipalities and the provinces, which open
 * to their cities. A tap on a city (not a province) asks for its download.
 */
public class OfflineCityAdapter extends BaseExpandableListAdapter {

    public interface OnCityClickListener {
        void onCityClick(int cityID);
    }

    private final Context context;
    /**
     * A null list shows as empty; setData replaces the list and redraws.
     */
    private ArrayList<OfflineCityItem> data;
    private OnCityClickListener listener;

    public OfflineCityAdapter(Context context, ArrayList<OfflineCityItem> data) {
        this.context = context;
        this.data = data;
    }

    public void setData(ArrayList<OfflineCityItem> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public void setOnCityClickListener(OnCityClickListener listener) {
        this.listener = listener;
    }

    /** Fills a city row: name, size, and what of it is on the phone. */
    static void bind(Context context, View row, OfflineCityItem city) {
        ((TextView) row.findViewById(R.id.offline_city_name)).setText(city.cityName);
        // The state text comes after the size, which is given in bytes and shown as megabytes. For
        // example, 5242880 bytes gives "5.0M  " and then the state. Locale.US keeps the decimal
        // point a dot in every device language.
        String state;
        // With a negative ratio, the row shows the download label, or nothing for cityType 1.
        if (city.ratio < 0) {
            state = city.cityType == 1 ? "" : context.getString(R.string.offline_download);
        } else if (city.status == MKOLUpdateElement.FINISHED) {
            state = context.getString(R.string.offline_downloaded);
        } else {
            // Any status other than finished shows the ratio through the offline_ratio format.
            state = context.getString(R.string.offline_ratio, city.ratio);
        }
        ((TextView) row.findViewById(R.id.offline_city_state)).setText(
                String.format(Locale.US, "%.1fM  ", city.size / 1048576.0) + state);
    }

    private View row(final OfflineCityItem city, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_offline_city, parent, false);
        }
        bind(context, convertView, city);
        // Rows are reused, so a cityType 1 row must drop any click listener left from an earlier
        // city. Once unclickable, its tap reaches the list, which opens or closes the group.
        if (city.cityType == 1) {
            convertView.setOnClickListener(null);
            convertView.setClickable(false);
        } else {
            // A row with its own listener takes the tap itself, so such a group row does not
            // expand. The listener is optional.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onCityClick(city.cityID);
                    }
                }
            });
        }
        return convertView;
    }

    @Override
    public int getGroupCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every item's children list must be non-null, even for items without cities.
        return data.get(groupPosition).children.size();
    }

    @Override
    public OfflineCityItem getGroup(int groupPosition) {
        return data.get(groupPosition);
    }

    @Override
    public OfflineCityItem getChild(int groupPosition, int childPosition) {
        return data.get(groupPosition).children.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return getGroup(groupPosition).cityID;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return getChild(groupPosition, childPosition).cityID;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        return row(getGroup(groupPosition), convertView, parent);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {
        View v = row(getChild(groupPosition, childPosition), convertView, parent);
        // City rows are indented under their group by 48 raw pixels, not density-independent
        // units.
        v.setPadding(48, 0, 0, 0);
        return v;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
