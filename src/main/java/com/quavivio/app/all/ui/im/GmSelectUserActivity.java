/*
 * Lets the user pick people to add to a chat room. onCreate gathers candidates from the member
 * lists of every chat-room conversation and shows their nicknames in a multiple-choice list.
 * Confirm maps the checked positions back to uids. candidates and the adapter's names are in the
 * same order, which is what lets one position index both.
 */
package com.quavivio.app.all.ui.im;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.quavivio.app.all.R;
import com.quavivio.app.all.ui.base.BaseActivity;
import com.quavivio.app.all.widget.MyActionbar;

import net.garroria.im.chat.GMChatRoomManager;
import net.garroria.im.chat.GMChatroomMemberInfo;
import net.garroria.im.chat.GMClient;
import net.garroria.im.chat.GMConstant;
import net.garroria.im.chat.GMConversation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Picks people to add to a chat room: the members of the user's other rooms, less those already in
 * ("selected", their uids) and the user. Extra "from" tells who asks (1: the room's settings).
 * Returns the uids picked under "selected".
 */
public class GmSelectUserActivity extends BaseActivity {
    private final List<GMChatroomMemberInfo> candidates = new ArrayList<>();
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gm_select_user);
        ((MyActionbar) findViewById(R.id.myActionbar)).initActionbar(true, R.string.select_members, 0, 0);
        // Can be null; contains treats null as an empty array.
        long[] selected = getIntent().getLongArrayExtra("selected");
        // Keyed by uid, so a person who is in several rooms appears once, at the place first seen;
        // a later duplicate replaces the value but keeps that place.
        Map<Long, GMChatroomMemberInfo> known = new LinkedHashMap<>();
        GMChatRoomManager rooms = GMClient.getInstance().chatroomManager();
        long me = GMClient.getInstance().getCurrentUserId();
        // Without a chat-room manager the list stays empty and the empty view shows.
        if (rooms != null) {
            for (GMConversation c : GMClient.getInstance().chatManager().getConversationsByType(GMConstant.ConversationType.CHATROOM)) {
                // Chat-room conversation ids are parsed as longs; an id that is not a number
                // throws NumberFormatException.
                for (GMChatroomMemberInfo m : rooms.getChatroomMemberListWithId(Long.parseLong(c.conversationId()))) {
                    if (m.getUid() != me && !contains(selected, m.getUid())) {
                        known.put(m.getUid(), m);
                    }
                }
            }
        }
        candidates.addAll(known.values());
        List<String> names = new ArrayList<>();
        for (GMChatroomMemberInfo m : candidates) {
            names.add(m.getNickname());
        }
        listView = (ListView) findViewById(R.id.list_users);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        listView.setEmptyView(findViewById(R.id.list_empty));
        findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: with candidates A, B and C and rows 0 and 2 checked, the result holds
                // the uids of A and C.
                SparseBooleanArray checked = listView.getCheckedItemPositions();
                List<Long> picked = new ArrayList<>();
                for (int i = 0; i < candidates.size(); i++) {
                    if (checked.get(i)) {
                        picked.add(candidates.get(i).getUid());
                    }
                }
                long[] uids = new long[picked.size()];
                for (int i = 0; i < uids.length; i++) {
                    uids[i] = picked.get(i);
                }
                // Confirming with nothing checked still returns RESULT_OK, with an empty array.
                setResult(RESULT_OK, new Intent().putExtra("selected", uids));
                finish();
            }
        });
    }

    private static boolean contains(long[] uids, long uid) {
        if (uids != null) {
            for (long u : uids) {
                if (u == uid) {
                    return true;
                }
            }
        }
        return false;
    }
}
