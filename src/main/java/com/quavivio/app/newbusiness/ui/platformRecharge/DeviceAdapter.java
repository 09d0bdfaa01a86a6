/*
 * Fills SelectableAdapter's hooks for PlatDevice: bind writes name and number, the end date with
 * expired or expiring wording, and the yearly fee; priceOf gives the base class each device's
 * price, and onSelectionChanged and onEmptyChanged pass its totals on to the Listener. Orders are
 * ReqRenewOrder objects built from imei and price, for one tapped device or for the whole
 * selection.
 */
package com.quavivio.app.newbusiness.ui.platformRecharge;

import com.quavivio.app.all.R;
import com.quavivio.app.all.adapter.SelectableAdapter;
import com.quavivio.app.newbusiness.model.request.ReqRenewOrder;
import com.quavivio.app.newbusiness.model.response.PlatDevice;
import com.quavivio.app.util.StringUtils;
import com.garroria.gpns.utils.DateUtil;

/**
 * The devices whose platform service can be renewed: name, plate, when the service ends and the
 * fee of a year. A tap outside select mode renews that one device.
 */
public class DeviceAdapter extends SelectableAdapter<PlatDevice> {

    public interface Listener {
        void onSelectionChanged(long sumPrice, int selectedCount);

        void onEmptyChanged(boolean empty);
    }

    public interface OnItemClickListener {
        void onItemClick(ReqRenewOrder order);
    }

    private Listener listener;
    private OnItemClickListener itemClickListener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public void selectAll() {
        selectAll(true);
    }

    public void clearSelection() {
        selectAll(false);
    }

    /** The order that renews the selected devices for a year. */
    public ReqRenewOrder getSelectedOrder() {
        // Each selected device goes in with its own yearly price; with nothing selected the order
        // gets no add calls.
        ReqRenewOrder order = new ReqRenewOrder();
        for (PlatDevice d : getSelected()) {
            order.add(d.getImei(), d.getPrice());
        }
        return order;
    }

    @Override
    protected long priceOf(PlatDevice item) {
        return item.getPrice();
    }

    @Override
    protected void bind(Holder holder, PlatDevice item) {
        holder.name.setText(item.getName() + "  " + item.getNumber());
        // An end before now picks the expired wording; an out_time one day in the past reads as
        // expired on that date, formatted yyyy-MM-dd.
        holder.detail.setText(holder.itemView.getContext().getString(
                item.getOut_time() < System.currentTimeMillis() ? R.string.plat_expired_on : R.string.plat_expires_on,
                DateUtil.getStringByFormat(item.getOut_time(), "yyyy-MM-dd")));
        holder.price.setText(holder.itemView.getContext().getString(R.string.plat_price_year,
                StringUtils.formatAmount(item.getPrice(), 2)));
    }

    @Override
    protected void onItemClick(PlatDevice item) {
        // Without a listener a tap does nothing; the order holds only that imei and its yearly
        // price.
        if (itemClickListener != null) {
            ReqRenewOrder order = new ReqRenewOrder();
            order.add(item.getImei(), item.getPrice());
            itemClickListener.onItemClick(order);
        }
    }

    @Override
    protected void onSelectionChanged(long total, int count) {
        // Both callbacks are dropped while no listener is set, and setListener does not replay the
        // current state to a listener set later.
        if (listener != null) {
            listener.onSelectionChanged(total, count);
        }
    }

    @Override
    protected void onEmptyChanged(boolean empty) {
        if (listener != null) {
            listener.onEmptyChanged(empty);
        }
    }
}
