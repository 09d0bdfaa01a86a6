/*
 * Adapts a list of CommunityAccountBean rows to a ListView in three layouts, chosen by the bean's
 * type: gaps and dividers, the button row, and rows with a title, value, optional avatar and
 * arrow. getView inflates a layout only for a new view and keeps an ItemHolder in its tag; every
 * bind stores the row's item in the holder and calls refresh, which draws the row from that item.
 * The ListView's own item clicks are turned off; each holder's view takes its own taps and passes
 * them, with the holder and item, to the ItemClickListener. After changing an item a listener can
 * call holder.refresh() to redraw just that row.
 */
package com.quavivio.app.all.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quavivio.app.all.R;
import com.quavivio.app.all.bean.CommunityAccountBean;

import java.util.List;

/**
 * The rows of the account settings list (CommunityAccountBean's types): dividers and gaps, the
 * switch-account button, and rows of a title, a value and an avatar. A tap on a clickable row is
 * handed to the ItemClickListener with the row's holder, which refresh() redraws after the row
 * has changed.
 */
public class AccountSettingAdapter extends BaseAdapter {

    public interface ItemClickListener {
        void onItemClick(ItemHolder holder, CommunityAccountBean item);
    }

    /**
     * These values index the layout array in getView, so they must stay 0 to 2 in the same order.
     */
    private static final int VIEW_GAP = 0;
    private static final int VIEW_ROW = 1;
    private static final int VIEW_BUTTON = 2;

    private final Context context;
    private final List<CommunityAccountBean> items;
    private ItemClickListener itemClickListener;

    public AccountSettingAdapter(Context context, List<CommunityAccountBean> items) {
        this.context = context;
        this.items = items;
    }

    public void setItemClickListener(ItemClickListener listener) {
        itemClickListener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public CommunityAccountBean getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        switch (items.get(position).getType()) {
            // Types 4, 7 and 8 share the gap layout and differ only in height and color, which
            // refresh sets.
            case 4:
            case 7:
            case 8:
                return VIEW_GAP;
            case 9:
                return VIEW_BUTTON;
            default:
                return VIEW_ROW;
        }
    }

    @Override
    public boolean isEnabled(int position) {
        // Taps go to each holder's view listener, not the ListView's item click.
        return false; // each row takes its own taps
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemHolder holder;
        if (convertView == null) {
            int layout = new int[]{R.layout.account_setting_item_gap, R.layout.account_setting_item,
                    R.layout.account_setting_item_button}[getItemViewType(position)];
            convertView = LayoutInflater.from(context).inflate(layout, parent, false);
            holder = new ItemHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ItemHolder) convertView.getTag();
        }
        // A recycled holder takes the new item, so its click listener always works on the row now
        // shown.
        holder.item = items.get(position);
        holder.refresh();
        return convertView;
    }

    public class ItemHolder {
        private final View view;
        private final ImageView icon, arrow;
        private final TextView tip, desc;
        private CommunityAccountBean item;

        ItemHolder(View view) {
            this.view = view;
            icon = (ImageView) view.findViewById(R.id.account_setting_icon);
            arrow = (ImageView) view.findViewById(R.id.account_setting_arrow);
            tip = (TextView) view.findViewById(R.id.account_setting_tip);
            desc = (TextView) view.findViewById(R.id.account_setting_desc);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rows whose item isn't clickable ignore taps, as do all rows before a
                    // listener is set.
                    if (item != null && item.isClickable() && itemClickListener != null) {
                        itemClickListener.onItemClick(ItemHolder.this, item);
                    }
                }
            });
        }

        /** Redraws the row from its item. */
        public void refresh() {
            int type = item.getType();
            view.setEnabled(item.isClickable());
            if (type == 4 || type == 7 || type == 8) {
                // Type 7 is a 1 dp divider, 4 a 10 dp gap and 8 a 20 dp gap; at density 2.0 a type
                // 4 row becomes 20 px high.
                int dp = type == 7 ? 1 : type == 4 ? 10 : 20;
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                // A view not yet laid out may have no layout params, so one is made before the
                // height is set.
                if (lp == null) {
                    lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
                }
                lp.height = Math.round(dp * context.getResources().getDisplayMetrics().density);
                view.setLayoutParams(lp);
                view.setBackgroundResource(type == 7 ? R.color.divider : R.color.page_bg);
                // Gap layouts may lack the row's child views, so refresh returns before touching
                // them; the button row returns for the same reason.
                return;
            }
            if (type == 9) {
                return;
            }
            String title = item.getTip();
            // A type 10 row without a title shows the login prompt text instead.
            if (type == 10 && TextUtils.isEmpty(title)) {
                title = context.getString(R.string.account_setting_item_login_tip);
            }
            tip.setText(title);
            desc.setText(item.getDesc());
            desc.setVisibility(TextUtils.isEmpty(item.getDesc()) ? View.GONE : View.VISIBLE);
            // Only types 1 and 10 show an avatar; an empty icon path shows the default picture
            // instead of loading.
            boolean showsIcon = type == 1 || type == 10;
            icon.setVisibility(showsIcon ? View.VISIBLE : View.GONE);
            if (showsIcon) {
                if (TextUtils.isEmpty(item.getIconPath())) {
                    icon.setImageResource(R.drawable.account_avatar_default);
                } else {
                    Glide.with(context).load(item.getIconPath()).into(icon);
                }
            }
            // The arrow marks clickable rows, except type 3 rows, which never show it.
            arrow.setVisibility(item.isClickable() && type != 3 ? View.VISIBLE : View.GONE);
        }
    }
}
