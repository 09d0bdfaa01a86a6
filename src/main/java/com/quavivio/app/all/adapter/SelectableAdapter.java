/*
 * Keeps three lists: every item given, the items passing isShown in that order, and the selected
 * items. setData and addData rebuild the shown list through refilter. refilter trims the selection
 * to shown items, redraws, and reports emptiness and the new selection to the subclass. Taps,
 * selectAll and setSelectMode all end in selectionChanged, which sums priceOf over the selection.
 * A subclass that changes its filter calls refilter itself.
 */
package com.quavivio.app.all.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.quavivio.app.all.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of things to renew, each with a price (fen), shown as rows of name, detail and price. In
 * select mode each row has a check box and a tap checks it; otherwise a tap picks that one thing.
 * The subclass tells what a row shows and hears of the selection (its total price and count) and of
 * the list becoming empty or not.
 */
public abstract class SelectableAdapter<T> extends RecyclerView.Adapter<SelectableAdapter.Holder> {
    private final List<T> data = new ArrayList<>();
    /**
     * What the rows show; positions in onBindViewHolder index this list, not data.
     */
    private final List<T> shown = new ArrayList<>();
    /**
     * Kept in tap order, so getSelected reorders it to match the list.
     */
    private final List<T> selected = new ArrayList<>();
    private boolean selectMode;

    /** Whether the item passes the list's filter (all pass unless the subclass filters). */
    protected boolean isShown(T item) {
        return true;
    }

    protected abstract long priceOf(T item);

    /** Fills a row: the item's name, its detail line and its price. */
    protected abstract void bind(Holder holder, T item);

    protected abstract void onItemClick(T item);

    protected abstract void onSelectionChanged(long total, int count);

    protected abstract void onEmptyChanged(boolean empty);

    public void setData(List<T> items) {
        data.clear();
        // Goes through refilter like addData, so both report emptiness and selection after every
        // load.
        addData(items);
    }

    public void addData(List<T> items) {
        if (items != null) {
            data.addAll(items);
        }
        refilter(false);
    }

    /** Shows the items that pass the filter; reset also drops the selection. */
    protected void refilter(boolean reset) {
        shown.clear();
        for (T item : data) {
            if (isShown(item)) {
                shown.add(item);
            }
        }
        if (reset) {
            selected.clear();
        }
        // Drops selected items that are no longer shown. Membership uses equals, so equal items
        // stay selected across a reload.
        selected.retainAll(shown);
        notifyDataSetChanged();
        // Called on every refilter, even when emptiness has not changed.
        onEmptyChanged(shown.isEmpty());
        selectionChanged();
    }

    /** The items shown. */
    public List<T> getData() {
        // Returns the live list, not a copy; its contents change on the next refilter.
        return shown;
    }

    public boolean hasItems() {
        return !shown.isEmpty();
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    /** Leaving select mode drops the selection. */
    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
        // Entering select mode keeps any existing selection and sends no selection callback.
        if (!selectMode) {
            selected.clear();
            selectionChanged();
        }
        notifyDataSetChanged();
    }

    /** Selects every item shown, or none. */
    public void selectAll(boolean all) {
        selected.clear();
        if (all) {
            selected.addAll(shown);
        }
        notifyDataSetChanged();
        selectionChanged();
    }

    /** The selected items, in the list's order. */
    public ArrayList<T> getSelected() {
        ArrayList<T> list = new ArrayList<>();
        for (T item : shown) {
            if (selected.contains(item)) {
                list.add(item);
            }
        }
        return list;
    }

    private void selectionChanged() {
        long total = 0;
        for (T item : selected) {
            // Example: two selected items priced 1200 and 800 fen report total 2000 and count 2;
            // an empty selection reports 0 and 0.
            total += priceOf(item);
        }
        onSelectionChanged(total, selected.size());
    }

    @Override
    public int getItemCount() {
        return shown.size();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_renew, parent, false));
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        final T item = shown.get(position);
        bind(holder, item);
        holder.check.setVisibility(selectMode ? View.VISIBLE : View.GONE);
        holder.check.setChecked(selected.contains(item));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!selectMode) {
                    onItemClick(item);
                    return;
                }
                // remove returns false when the item was not selected, so one tap toggles it
                // either way.
                if (!selected.remove(item)) {
                    selected.add(item);
                }
                // Updates only this row's check box rather than redrawing the whole list.
                holder.check.setChecked(selected.contains(item));
                selectionChanged();
            }
        });
    }

    /** A row: check box, name, detail (e.g. the expiry) and price. */
    public static class Holder extends RecyclerView.ViewHolder {
        final CheckBox check;
        public final TextView name;
        public final TextView detail;
        public final TextView price;

        Holder(View view) {
            super(view);
            check = (CheckBox) view.findViewById(R.id.renew_check);
            name = (TextView) view.findViewById(R.id.renew_name);
            detail = (TextView) view.findViewById(R.id.renew_detail);
            price = (TextView) view.findViewById(R.id.renew_price);
        }
    }
}
