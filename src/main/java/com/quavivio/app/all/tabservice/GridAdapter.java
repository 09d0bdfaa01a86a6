/*
 * Adapts a list of GridViewItem cells to a grid view, showing each cell's title and icon and, in
 * edit mode, its edit marker. moveItem reorders the list in place and, when every cell carries a
 * server ServiceItem, passes the whole new order to TabServiceActivity.saveServiceList before
 * redrawing. setItems stores the caller's list reference with no copy, so moves are visible to
 * whoever holds that list. setItems and setEditing do not redraw by themselves; the caller must
 * notify afterwards.
 */
package com.quavivio.app.all.tabservice;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavivio.app.all.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The cells of the service grid. In edit mode each cell shows that it can be dragged; a move
 * (moveItem) is saved at once as the tab's list, so the order stays the next time.
 */
public class GridAdapter extends BaseAdapter {
    private final Context context;
    /** The tab, told when edit mode starts (onTabChanged(STATE_EDIT)) and saving each new order. */
    final TabServiceActivity listener;
    private List<GridViewItem> items;
    private final int type;
    private boolean editing;
    /**
     * Starts true, meaning no drag is running.
     */
    private boolean dragFinished = true;

    public GridAdapter(Context context, TabServiceActivity listener, List<GridViewItem> items, int type,
                       boolean editing) {
        this.context = context;
        this.listener = listener;
        this.items = items;
        this.type = type;
        this.editing = editing;
    }

    public void setItems(List<GridViewItem> items) {
        this.items = items;
    }

    public boolean isEditing() {
        return editing;
    }

    public void setEditing(boolean editing) {
        this.editing = editing;
    }

    /** false while a cell is being dragged. */
    public void setDragFinished(boolean dragFinished) {
        this.dragFinished = dragFinished;
    }

    /** Moves the cell at from to to, and saves the new order. */
    public void moveItem(int from, int to) {
        // Equal or out-of-range positions are ignored, so a drag that ends on its own cell or
        // outside the grid changes nothing and saves nothing.
        if (from == to || from < 0 || to < 0 || from >= items.size() || to >= items.size()) {
            return;
        }
        // This is remove, then insert, so to is an index in the list after removal: moving 0 to 2
        // in [A,B,C,D] gives [B,C,D] and then [B,C,A,D].
        items.add(to, items.remove(from));
        List<ServiceItem> order = new ArrayList<ServiceItem>();
        for (GridViewItem item : items) {
            if (item.getSi() != null) {
                order.add(item.getSi());
            }
        }
        // The order is saved only when every cell has a ServiceItem. With a built-in cell (si
        // null) in the grid, order is shorter than items, and the new order stays in memory only.
        if (order.size() == items.size()) {
            listener.saveServiceList(order);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public GridViewItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view still holds the previous cell's state, so the selection, enabled state,
        // icon, edit marker and visibility are all reset on every bind.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.service_grid_item, parent, false);
        GridViewItem item = items.get(position);
        TextView title = (TextView) view.findViewById(R.id.text_item);
        title.setText(item.getTitle());
        title.setSelected(false);
        title.setEnabled(true);
        ImageView icon = (ImageView) view.findViewById(R.id.icon_item);
        // Icon 0 means no drawable; the image is cleared so a recycled view does not keep the
        // previous cell's icon.
        if (item.getIcon() != 0) {
            icon.setImageResource(item.getIcon());
        } else {
            icon.setImageDrawable(null);
        }
        view.findViewById(R.id.edit_item).setVisibility(editing ? View.VISIBLE : View.GONE);
        // A recycled view that had been hidden comes back visible.
        view.setVisibility(View.VISIBLE);
        return view;
    }
}
