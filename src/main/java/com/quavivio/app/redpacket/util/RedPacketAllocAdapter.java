/*
 * Feeds a ListView from one RedPacketInfo. Position 0 is a header view type and every later
 * position maps to alloc_infos[position - 1]. All money is stored in fen and printed as yuan with
 * two decimals. Avatar loading is gated by a flag that the owning screen must toggle from its own
 * start and stop callbacks.
 */
package com.quavivio.app.redpacket.util;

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
import com.quavivio.app.newbusiness.model.response.CommunityUser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A red packet's detail list: first its sender, greeting, amount and how many shares were taken,
 * then one row per share taken (who, when, how much). Avatars load only while the screen is
 * started (onActivityStart to onActivityStop).
 */
public class RedPacketAllocAdapter extends BaseAdapter {
    private final Context context;
    private final RedPacketInfo info;
    /**
     * False until onActivityStart, so rows bound before the screen starts get the default avatar.
     */
    private boolean started;

    public RedPacketAllocAdapter(Context context, RedPacketInfo info) {
        this.context = context;
        this.info = info;
    }

    public void onActivityStart() {
        started = true;
        // Rebinds the visible rows so their avatars load now that loading is allowed.
        notifyDataSetChanged();
    }

    public void onActivityStop() {
        // No rebind here. Rows already shown keep their images, and rows bound later get the
        // default avatar.
        started = false;
    }

    private static String yuan(long fen) {
        // Example: 1234 fen becomes 12.34 and prints "12.34". Locale.CHINA keeps the decimal point
        // a dot.
        return String.format(Locale.CHINA, "%.2f", fen / 100.0);
    }

    @Override
    public int getCount() {
        // No packet gives an empty list. Otherwise there is one header plus one row per share, so
        // 3 shares give 4 rows.
        return info == null ? 0 : 1 + info.getAlloc_infos().size();
    }

    @Override
    public Object getItem(int position) {
        return position == 0 ? info : info.getAlloc_infos().get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types let the ListView recycle header and share views separately, so a
        // convertView is always a view inflated by the same branch.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position == 0) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_redpacket_detail_head, parent, false);
            }
            CommunityUser sender = info.getUser();
            ((TextView) convertView.findViewById(R.id.rp_sender)).setText(context.getString(R.string.redpacket_of,
                    sender == null ? "" : sender.getName()));
            ((TextView) convertView.findViewById(R.id.rp_hello)).setText(info.getHello_words());
            ((TextView) convertView.findViewById(R.id.rp_amount)).setText(yuan(info.getAmount()));
            ((TextView) convertView.findViewById(R.id.rp_taken)).setText(context.getString(R.string.redpacket_taken,
                    info.getAlloc_num(), info.getPacket_num(), yuan(info.getAlloc_amount()), yuan(info.getAmount())));
            return convertView;
        }
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_redpacket_alloc, parent, false);
        }
        RedPacketAllocInfo alloc = info.getAlloc_infos().get(position - 1);
        CommunityUser user = alloc.getUser();
        ((TextView) convertView.findViewById(R.id.rp_alloc_name)).setText(user == null ? "" : user.getName());
        ((TextView) convertView.findViewById(R.id.rp_alloc_time)).setText(
                new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date(alloc.getTime() * 1000)));
        ((TextView) convertView.findViewById(R.id.rp_alloc_money)).setText(
                context.getString(R.string.redpacket_yuan_amount, yuan(alloc.getMoney())));
        ImageView avatar = (ImageView) convertView.findViewById(R.id.rp_alloc_avatar);
        // Every path sets the image, so a recycled row never keeps the previous user's avatar.
        if (started && user != null && !TextUtils.isEmpty(user.getImg())) {
            Glide.with(context).load(user.getImg()).into(avatar);
        } else {
            avatar.setImageResource(R.drawable.account_avatar_default);
        }
        return convertView;
    }
}
