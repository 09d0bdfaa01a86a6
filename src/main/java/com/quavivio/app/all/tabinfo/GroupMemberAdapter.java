/*
 * Feeds a list view with group members: each row shows the member's community-user name, an owner
 * marker only for the member whose uid equals the ownerId given at construction, and an avatar
 * loaded by Glide. The member list can be swapped at any time through updateMembers, which redraws
 * the list. A null list, in either the constructor or updateMembers, becomes an empty list, so
 * getCount never meets null.
 */
package com.quavivio.app.all.tabinfo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quavivio.app.all.R;
import com.quavivio.app.newbusiness.model.response.CommunityUser;

import java.util.ArrayList;
import java.util.List;

/** The members of a Hyphenate group on its settings screen, the owner marked. */
public class GroupMemberAdapter extends BaseAdapter {
    private final Context context;
    private final String ownerId;
    private List<HxDBUser> members;

    public GroupMemberAdapter(Context context, List<HxDBUser> members, String ownerId) {
        this.context = context;
        this.ownerId = ownerId;
        this.members = members == null ? new ArrayList<HxDBUser>() : members;
    }

    public void updateMembers(List<HxDBUser> members) {
        this.members = members == null ? new ArrayList<HxDBUser>() : members;
        // Without this notify the list would keep its old rows; it makes the view ask getCount and
        // getView again for the new members.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return members.size();
    }

    @Override
    public Object getItem(int position) {
        return members.get(position);
    }

    /**
     * Shortcut to the CommunityUser inside the HxDBUser at position; like getItem, it throws for a
     * position outside 0..getCount()-1.
     */
    public CommunityUser getUser(int position) {
        return members.get(position).getUser();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, and a null convertView is the only case that inflates, so every view
        // below is set on every call, and the marker is set both ways (VISIBLE or GONE), never
        // left as the previous member had it.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_em_groupmembers, parent, false);
        }
        CommunityUser user = getUser(position);
        ((TextView) convertView.findViewById(R.id.item_em_groupmember_name)).setText(user.getName());
        // A null uid never matches, so a member without a uid is never marked; a null ownerId
        // marks no one, since equals(null) is false.
        convertView.findViewById(R.id.item_em_groupmember_manager_icon).setVisibility(
                user.getUid() != null && user.getUid().equals(ownerId) ? View.VISIBLE : View.GONE);
        // Glide is asked for a square image of space_9x by space_9x pixels, cropped to the centre;
        // the default avatar shows while it loads and when the load fails.
        int size = context.getResources().getDimensionPixelSize(R.dimen.space_9x);
        Glide.with(context).load(user.getImg()).override(size, size).centerCrop()
                .placeholder(R.drawable.ease_default_avatar).error(R.drawable.ease_default_avatar)
                .into((ImageView) convertView.findViewById(R.id.item_em_groupmember_icon));
        return convertView;
    }
}
