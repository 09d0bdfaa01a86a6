/*
 * Adapts SIM-card recharge records to a selectable list by overriding the hooks of
 * SelectableAdapter: isShown decides which rows the filter keeps, priceOf gives the amount summed
 * over the selection, and bind fills each row. Clicks, selection totals and emptiness arrive
 * through the other hooks and are passed on to the two optional listeners. The two filter flags
 * are the shared state read by isShown, and applyFilter sets both before refiltering.
 */
package com.quavivio.app.all.ui.cardRecharge;

import com.quavivio.app.all.R;
import com.quavivio.app.all.adapter.SelectableAdapter;
import com.quavivio.app.all.model.response.WLCardRecharge;
import com.quavivio.app.all.util.PriceUtils;
import com.garroria.gpns.utils.DateUtil;

/**
 * The SIM cards to renew: device, card number, expiry and price; filtered to the expired cards or
 * to those not yet expired (or neither filter: all).
 */
public class RechargeAdapter extends SelectableAdapter<WLCardRecharge> {

    public interface OnSelectionChangeListener {
        void onSelectionChanged(long totalPrice, int selectedCount);

        void onEmptyChanged(boolean isEmpty);
    }

    public interface OnItemClickListener {
        void onItemClick(WLCardRecharge recharge);
    }

    private OnSelectionChangeListener selectionListener;
    private OnItemClickListener itemClickListener;
    /**
     * Defaults to true, so a new adapter shows only expired cards until applyFilter is called.
     */
    private boolean onlyExpired = true;
    private boolean onlyNotExpired;

    public void setOnSelectionChangeListener(OnSelectionChangeListener listener) {
        selectionListener = listener;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    /** Shows only the expired cards, or only the others, or (both false) all; reset drops the selection. */
    public void applyFilter(boolean expired, boolean notExpired, boolean reset) {
        onlyExpired = expired;
        onlyNotExpired = notExpired;
        // Both flags are set before refiltering, so isShown never sees a half-updated pair.
        refilter(reset);
    }

    @Override
    protected boolean isShown(WLCardRecharge item) {
        // onlyExpired takes precedence: (true, true) shows only expired cards; (false, true) shows
        // only unexpired ones; (false, false) makes the expression true for every item.
        return onlyExpired ? item.isExpired() : !onlyNotExpired || !item.isExpired();
    }

    @Override
    protected long priceOf(WLCardRecharge item) {
        return item.getPrice();
    }

    @Override
    protected void bind(Holder holder, WLCardRecharge item) {
        holder.name.setText(item.getDev_name() + "  " + item.getMsisdn());
        holder.detail.setText(holder.itemView.getContext().getString(
                item.isExpired() ? R.string.card_expired_on : R.string.card_expires_on,
                DateUtil.getStringByFormat(item.getOut_time(), "yyyy-MM-dd")));
        holder.price.setText(holder.itemView.getContext().getString(R.string.amount_yuan,
                PriceUtils.formatYuan(item.getPrice(), 2)));
    }

    @Override
    protected void onItemClick(WLCardRecharge item) {
        // Both listeners are optional; with none set, the event is dropped.
        if (itemClickListener != null) {
            itemClickListener.onItemClick(item);
        }
    }

    @Override
    protected void onSelectionChanged(long total, int count) {
        if (selectionListener != null) {
            selectionListener.onSelectionChanged(total, count);
        }
    }

    @Override
    protected void onEmptyChanged(boolean empty) {
        if (selectionListener != null) {
            selectionListener.onEmptyChanged(empty);
        }
    }
}
