/*
 * Turns MineBean rows into three layouts chosen by bean type: an account row, an item row, and a
 * plain strip used for gaps and dividers. Each new view gets a MineItemHolder stored in its tag,
 * and bind fills it from the bean at that position. The holder's own click listener forwards taps
 * on clickable beans to the MineItemListener. The listener receives the holder, so it can call
 * showProgress on that very row.
 */
package com.quavivio.app.all.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quavivio.app.all.R;
import com.quavivio.app.all.bean.MineBean;

import java.util.List;

/**
 * The rows of the "mine" tab (MineBean's types): the account row with avatar and name, item rows
 * with icon, title and unread count, the community login row with its progress, and gaps and
 * dividers. A tap on a clickable row is handed to the MineItemListener with the row's holder.
 */
public class MineAdapter extends BaseAdapter {

    public interface MineItemListener {
        void onItemClick(MineItemHolder holder, MineBean bean);
    }

    /**
     * These view-type values double as indexes into the layout array in getView, so their order
     * must match that array.
     */
    private static final int VIEW_GAP = 0;
    private static final int VIEW_ACCOUNT = 1;
    private static final int VIEW_ITEM = 2;

    private final Context context;
    private final List<MineBean> items;
    private MineItemListener mineItemListener;

    public MineAdapter(Context context, List<MineBean> items) {
        this.context = context;
        this.items = items;
    }

    public void setMineItemListener(MineItemListener listener) {
        mineItemListener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public MineBean getItem(int position) {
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
        // Type 1 is the account row, and 3, 4 and 7 use the item layout. Every other type,
        // including gap 2 and dividers 5 and 6, gets the gap strip.
        switch (items.get(position).getType()) {
            case 1:
                return VIEW_ACCOUNT;
            case 3:
            case 4:
            case 7:
                return VIEW_ITEM;
            default:
                return VIEW_GAP;
        }
    }

    @Override
    public boolean isEnabled(int position) {
        // The ListView treats every row as disabled, so only the holder's listener reacts to a
        // tap.
        return false; // each row takes its own taps
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MineItemHolder holder;
        if (convertView == null) {
            // Indexed by view type: 0 gap, 1 account, 2 item. Recycled views come from the same
            // type, so the tag holds a holder built for the matching layout.
            int layout = new int[]{R.layout.mine_item_gap, R.layout.mine_item_account, R.layout.mine_item}[getItemViewType(position)];
            convertView = LayoutInflater.from(context).inflate(layout, parent, false);
            holder = new MineItemHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (MineItemHolder) convertView.getTag();
        }
        holder.bind(items.get(position));
        return convertView;
    }

    public class MineItemHolder {
        private final View view;
        private final ImageView icon;
        private final TextView title, count;
        private final ProgressBar progress;
        /**
         * The bean last bound. The click listener reads it, so a recycled view reports its current
         * row.
         */
        private MineBean bean;

        MineItemHolder(View view) {
            this.view = view;
            icon = (ImageView) view.findViewById(R.id.mine_item_icon);
            title = (TextView) view.findViewById(R.id.mine_item_title);
            count = (TextView) view.findViewById(R.id.mine_item_count);
            progress = (ProgressBar) view.findViewById(R.id.mine_item_progress);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (bean != null && bean.isClickable() && mineItemListener != null) {
                        mineItemListener.onItemClick(MineItemHolder.this, bean);
                    }
                }
            });
        }

        void bind(MineBean bean) {
            this.bean = bean;
            int type = bean.getType();
            // Only the gap layout lacks an icon view, which is how gaps and dividers are told
            // apart from real rows.
            if (icon == null) { // a gap (2) or a divider (5 inside a block, 6 at its edge)
                float density = context.getResources().getDisplayMetrics().density;
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                // Falls back to full-width params if the view has none yet.
                if (lp == null) {
                    lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
                }
                // 12 dp for a gap and 1 dp for a divider; at density 3.0 that is 36 px or 3 px.
                lp.height = Math.round((type == 2 ? 12 : 1) * density);
                view.setLayoutParams(lp);
                view.setBackgroundResource(type == 2 ? R.color.page_bg : R.color.divider);
                return;
            }
            title.setText(bean.getTitle());
            // The account row loads the bean's avatar path through Glide, or a default avatar when
            // the path is null or empty. It skips count and progress.
            if (type == 1) {
                if (TextUtils.isEmpty(bean.getIconPath())) {
                    icon.setImageResource(R.drawable.account_avatar_default);
                } else {
                    Glide.with(context).load(bean.getIconPath()).into(icon);
                }
                return;
            }
            icon.setImageResource(bean.getIconRes());
            count.setText(String.valueOf(bean.getNotifyCount()));
            count.setVisibility(bean.getNotifyCount() > 0 ? View.VISIBLE : View.GONE);
            // Rebinding always hides progress, so a recycled row never keeps a spinner left by
            // showProgress.
            progress.setVisibility(View.GONE);
        }

        /** Shows the row's progress in place of its count while its work runs. */
        public void showProgress() {
            // Only layouts that have a progress view can show it; on other rows this does nothing.
            if (progress != null) {
                count.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
            }
        }
    }
}
