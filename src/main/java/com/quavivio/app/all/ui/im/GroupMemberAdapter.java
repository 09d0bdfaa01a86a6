/*
 * Backs the member grid of a room's settings screen. Positions below members.size() are members,
 * shown with nickname, an owner badge and an avatar loaded by Glide. The two positions after them
 * are action rows. getCount, getItem and getView all split on that same boundary.
 */
package com.quavivio.app.all.ui.im;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quavivio.app.all.R;

import net.garroria.im.chat.GMChatroomMemberInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The members of a chat room on its settings screen, the owner marked, followed by two rows: add
 * members (the second to last) and remove members (the last).
 */
public class GroupMemberAdapter extends BaseAdapter {
    private final Context context;
    private final List<GMChatroomMemberInfo> members;
    private final long ownerId;

    public GroupMemberAdapter(Context context, List<GMChatroomMemberInfo> members, long ownerId) {
        this.context = context;
        // A null list becomes an empty one, so only the two action rows show.
        this.members = members == null ? new ArrayList<GMChatroomMemberInfo>() : members;
        this.ownerId = ownerId;
    }

    @Override
    public int getCount() {
        // Example: 3 members give 5 rows, where position 3 is add and 4 is remove.
        return members.size() + 2;
    }

    @Override
    public Object getItem(int position) {
        // Action rows have no item, so getItem returns null for them.
        return position < members.size() ? members.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /** The uids of the members, for the member picker to mark as chosen. */
    public long[] getCurrentUseres() {
        long[] uids = new long[members.size()];
        for (int i = 0; i < uids.length; i++) {
            uids[i] = members.get(i).getUid();
        }
        return uids;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows can come from either kind of row, so each branch sets every view it uses,
        // for example hiding the badge on action rows.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_em_groupmembers, parent, false);
        }
        ImageView icon = (ImageView) convertView.findViewById(R.id.item_em_groupmember_icon);
        TextView name = (TextView) convertView.findViewById(R.id.item_em_groupmember_name);
        View manager = convertView.findViewById(R.id.item_em_groupmember_manager_icon);
        if (position < members.size()) {
            GMChatroomMemberInfo member = members.get(position);
            name.setText(member.getNickname());
            manager.setVisibility(member.getUid() == ownerId ? View.VISIBLE : View.GONE);
            int size = context.getResources().getDimensionPixelSize(R.dimen.space_7x);
            // The avatar is sized to a space_7x square; the placeholder and the error image are
            // the same drawable.
            Glide.with(context).load(member.getAvatar()).override(size, size)
                    .placeholder(R.drawable.login_icon_large).error(R.drawable.login_icon_large).into(icon);
        } else {
            manager.setVisibility(View.GONE);
            // Position equal to members.size() is the add row; anything after it is remove.
            icon.setImageResource(position == members.size() ? R.drawable.ease_group_add : R.drawable.ease_group_remove);
            name.setText(position == members.size() ? R.string.em_group_add_member : R.string.em_group_remove_member);
        }
        return convertView;
    }
}
