/*
 * Adapts alarm categories to a RecyclerView: each row shows the type's icon, its name, its alarm
 * count and the time of its newest alarm. For alias categories the alias name and alias count take
 * the place of the normal ones, and the icon is the generic one. Rows can be reordered by a drag
 * helper through onItemMove, which swaps entries in the shared list. Tapping a row opens that
 * category's alarms for a result with request code 5; updateItem redraws a row once its count has
 * changed.
 */
package com.quavivio.app.all.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavivio.app.all.R;
import com.quavivio.app.all.activity.AlarmCategoryItemListActivity;
import com.quavivio.app.all.bean.AlarmCategoryListBean;
import com.quavivio.app.framework.helper.DragItemTouchCallback;
import com.quavivio.app.util.AlarmFormatter;

import java.util.Collections;
import java.util.List;

/**
 * The rows of the alarm category list: type icon, name, count and the time of the newest alarm.
 * A tap opens the category's alarms for a result (request 5) that tells how many were deleted.
 */
public class AlarmCategoryAdapter extends RecyclerView.Adapter<AlarmCategoryAdapter.CategoryHolder>
        implements DragItemTouchCallback.ItemMoveListener {
    /**
     * The calling activity matches this code in its onActivityResult.
     */
    public static final int REQUEST_CATEGORY_ITEMS = 5;

    private final Activity activity;
    private final String deviceId;
    private final String accountType;
    /**
     * The caller's list is used as is; moves and swaps change its order in place.
     */
    private final List<AlarmCategoryListBean.AlarmCategoryItem> items;

    public AlarmCategoryAdapter(Activity activity, String deviceId, String accountType,
                                List<AlarmCategoryListBean.AlarmCategoryItem> items) {
        this.activity = activity;
        this.deviceId = deviceId;
        this.accountType = accountType;
        this.items = items;
    }

    /** All alarms of all rows. */
    public int getTotalCount() {
        int total = 0;
        for (AlarmCategoryListBean.AlarmCategoryItem item : items) {
            // Sums each row's shown count; rows of 5 and of alias count 3 give 8.
            total += count(item);
        }
        return total;
    }

    /** Shows the item again after its count changed. */
    public void updateItem(AlarmCategoryListBean.AlarmCategoryItem item) {
        // Found by equals; an item not in the list changes nothing.
        int position = items.indexOf(item);
        if (position >= 0) {
            notifyItemChanged(position);
        }
    }

    @Override
    public void onItemMove(int from, int to) {
        // Positions outside the list are ignored, so a stale drag can't throw.
        if (from < 0 || to < 0 || from >= items.size() || to >= items.size()) {
            return;
        }
        // The two entries trade places in the list, and the adapter is told the row moved.
        Collections.swap(items, from, to);
        notifyItemMoved(from, to);
    }

    @Override
    public CategoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CategoryHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_alarm_category, parent, false));
    }

    @Override
    public void onBindViewHolder(CategoryHolder holder, int position) {
        AlarmCategoryListBean.AlarmCategoryItem item = items.get(position);
        // Alias categories get the generic icon whatever their real type id.
        holder.icon.setImageResource(AlarmFormatter.getAlarmTypeIcon(item.isAlias() ? AlarmFormatter.TYPE_OTHER
                : item.getAlarm_type_id()));
        holder.name.setText(item.isAlias() ? item.getAlarm_type_alias() : item.getAlarm_type());
        holder.count.setText(String.valueOf(count(item)));
        // A send time of 0 or less shows no time.
        holder.time.setText(item.getSend_time() > 0 ? AlarmFormatter.formatDate(item.getSend_time()) + " "
                + AlarmFormatter.formatHour(item.getSend_time()) : "");
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private static int count(AlarmCategoryListBean.AlarmCategoryItem item) {
        // The same count drives the row's text and the total, so both agree.
        return item.isAlias() ? item.getAlarm_num_alias() : item.getAlarm_num();
    }

    class CategoryHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView icon;
        final TextView name;
        final TextView count;
        final TextView time;

        CategoryHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.category_icon);
            name = (TextView) itemView.findViewById(R.id.category_name);
            count = (TextView) itemView.findViewById(R.id.category_count);
            time = (TextView) itemView.findViewById(R.id.category_time);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // NO_POSITION means the row is being removed or rebound; the tap is dropped.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            Intent intent = new Intent(activity, AlarmCategoryItemListActivity.class);
            intent.putExtra("extra_alarm_category_position", position);
            intent.putExtra("extra_login_type", accountType);
            intent.putExtra("extra_imei", deviceId);
            intent.putExtra("extra_alarm_category_item", items.get(position));
            // The total is counted again at tap time, so it reflects counts already updated.
            intent.putExtra("extra_alarm_new_count_total", getTotalCount());
            activity.startActivityForResult(intent, REQUEST_CATEGORY_ITEMS);
        }
    }
}
