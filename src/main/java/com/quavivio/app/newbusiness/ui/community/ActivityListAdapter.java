/*
 * A BaseAdapter over a list owned by the caller: it keeps the reference, so the caller changes
 * that list and calls notifyDataSetChanged to refresh. getView reuses rows, fills every view on
 * each bind, and turns the price rule and status code into text through price and statusText.
 */
package com.quavivio.app.newbusiness.ui.community;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quavivio.app.all.R;
import com.quavivio.app.all.bean.ActPrice;
import com.quavivio.app.all.bean.CommunityAct;
import com.quavivio.app.util.DateTimeUtils;
import com.quavivio.app.util.StringUtils;

import java.util.ArrayList;

/**
 * The rows of an event list: picture, title, time, place, price and where sign-up stands (or that
 * the user signed up). It shows the list it is given, as that list changes.
 */
public class ActivityListAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<CommunityAct> acts;

    public ActivityListAdapter(Context context, ArrayList<CommunityAct> acts) {
        this.context = context;
        this.acts = acts;
    }

    @Override
    public int getCount() {
        return acts.size();
    }

    @Override
    public Object getItem(int position) {
        return acts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an event's id changes when the list above it changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are refilled in full, which keeps stale text from showing for another
        // event; Glide's into(pic) also replaces any load still running on a reused row.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.comm_act_list_item, parent, false);
        }
        CommunityAct act = acts.get(position);
        ((TextView) convertView.findViewById(R.id.act_title)).setText(act.getTitle());
        ((TextView) convertView.findViewById(R.id.act_time)).setText(
                DateTimeUtils.formatTimeRange(context, act.getBegtime(), act.getEndtime(), true));
        ((TextView) convertView.findViewById(R.id.act_location)).setText(act.getLocation());
        ((TextView) convertView.findViewById(R.id.act_price)).setText(price(act.getPrice()));
        TextView status = (TextView) convertView.findViewById(R.id.act_status);
        // Signed-up users see that state in place of the event status; a registered user of a
        // cancelled event (status 4) sees the signed-up text.
        status.setText(act.isUser_registered() ? R.string.act_user_registered : statusText(act.getStatus()));
        // The main colour marks signed-up users and open sign-up (status 3); every other status is
        // grey.
        status.setTextColor(context.getResources().getColor(
                act.isUser_registered() || act.getStatus() == 3 ? R.color.color_main : R.color.dark_gray));
        ImageView pic = (ImageView) convertView.findViewById(R.id.act_pic);
        // The placeholder shows while loading and the error picture when the load fails.
        Glide.with(context).load(act.getPic()).placeholder(R.drawable.image_default)
                .error(R.drawable.image_default_error).centerCrop().into(pic);
        return convertView;
    }

    /**
     * Type 0 pays offline, 1 is a fixed price, 2 a rule formatted by StringUtils, and any other
     * type shows free. A type 1 price of 0 or less also shows the free text, not a zero amount.
     */
    private String price(ActPrice price) {
        if (price == null) {
            return "";
        }
        switch (price.getType()) {
            case 0:
                return context.getString(R.string.pay_offline);
            case 1:
                return price.getFixed_price() > 0 ? StringUtils.formatPrice(context, price.getFixed_price(), 2)
                        : context.getString(R.string.free);
            case 2:
                return StringUtils.formatPriceRule(context, price.getPrice_rule());
            default:
                return context.getString(R.string.free);
        }
    }

    private static int statusText(int status) {
        switch (status) {
            case 1:
                return R.string.register_stop;
            case 2:
                return R.string.register_full;
            case 3:
                return R.string.act_registering;
            case 4:
                return R.string.act_cancelled;
            case 5:
                return R.string.register_wait;
            // Any code outside 1 to 5, such as 0 or 6, shows the finished text.
            default:
                return R.string.register_finished;
        }
    }
}
