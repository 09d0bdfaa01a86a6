/*
 * Handles the chat library's answer to a room's member-list request. Both outcomes run on the UI
 * thread, as Android requires for touching views, and both hide the loading indicator first.
 */
package com.quavivio.app.all.ui.im;

import android.widget.Toast;

import com.quavivio.app.all.R;

import net.garroria.im.GMError;
import net.garroria.im.GMValueCallBack;
import net.garroria.im.chat.GMChatroomMemberInfo;
import net.garroria.im.chat.GMPageResult;

/** The answer to the member list of a room's settings screen: the list shows the members, or a toast the failure. */
class MemberListCallback implements GMValueCallBack<GMPageResult<GMChatroomMemberInfo>> {
    private final GmChatSettingsActivity activity;
    private final long roomId;

    MemberListCallback(GmChatSettingsActivity activity, long roomId) {
        this.activity = activity;
        this.roomId = roomId;
    }

    @Override
    public void onSuccess(final GMPageResult<GMChatroomMemberInfo> page) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.hideLoading();
                // Builds a new adapter from the page data and the activity's ownerId, replacing
                // the old one; memberAdapter keeps it so getCurrentUseres can be read later.
                activity.memberAdapter = new GroupMemberAdapter(activity, page.getData(), activity.ownerId);
                activity.memberListView.setAdapter(activity.memberAdapter);
            }
        });
    }

    @Override
    public void onError(GMError error) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.hideLoading();
                Toast.makeText(activity, R.string.Failed_to_get_group_chat_information, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
