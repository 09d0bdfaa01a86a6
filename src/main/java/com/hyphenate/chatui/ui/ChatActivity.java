/*
 * A chat screen built on the Hyphenate SDK. onCreate checks the extras and login, sets up the
 * title bar, opens or creates the conversation, marks it read, fills the list and then registers
 * the message listener. Sending builds a text message with the sender's profile attached, then
 * reloads the whole list from the conversation. Messages received on IM threads are moved to the
 * UI thread before the list is reloaded. Group screens also watch the input for "@" and handle
 * results from the settings screen and the member picker.
 */
package com.hyphenate.chatui.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.hyphenate.easeui.utils.EaseDateUtil;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.hyphenate.easeui.widget.EaseTitleBar;
import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.R;
import com.quavivio.app.all.tabinfo.ChatDataManager;
import com.quavivio.app.all.tabinfo.EmChatSettingsActivity;
import com.quavivio.app.all.tabinfo.EmSelectAtUserActivity;
import com.quavivio.app.newbusiness.model.response.CommunityUser;

import java.util.ArrayList;
import java.util.List;

/**
 * A Hyphenate chat, opened with the extras "userId" (the other user, or the group) and "chatType"
 * (an EMConversation.EMConversationType). It shows the conversation, marks it read and sends text;
 * in a group, typing "@" picks a member to mention, and the title bar's right entry opens the group's
 * settings (EmChatSettingsActivity), leaving the group there closes the chat. The messages carry the sender's nickname and avatar ("garroria.ext.nickname", "garroria.ext.imageurl").
 */
public class ChatActivity extends FragmentActivity {
    /**
     * Request codes, used in onActivityResult to tell which screen answered.
     */
    static final int REQUEST_SELECT_AT_USER = 15;
    static final int REQUEST_GROUP_SETTINGS = 16;
    protected String toChatUsername;
    protected boolean group;
    protected EMConversation conversation;
    /**
     * A copy of the conversation's messages; it is the adapter's data and is replaced as a whole
     * by refresh().
     */
    private final List<EMMessage> messages = new ArrayList<>();
    private MessageAdapter adapter;
    private ListView listView;
    protected EditText input;
    protected EaseTitleBar titleBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ease_activity_chat);
        toChatUsername = getIntent().getStringExtra("userId");
        // The extra is compared by identity with the group enum constant; any other value, or none
        // at all, opens a one-to-one chat.
        Object type = getIntent().getSerializableExtra("chatType");
        group = type == EMConversation.EMConversationType.GroupChat;
        // The screen closes at once without a user id or a Hyphenate login. The return keeps the
        // rest of setup from running, so the listener is never registered.
        if (toChatUsername == null || !EMClient.getInstance().isLoggedInBefore()) {
            finish();
            return;
        }
        titleBar = (EaseTitleBar) findViewById(R.id.title_bar);
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Only groups have a settings entry, so the right side of the title bar is hidden
        // otherwise.
        titleBar.setRightLayoutVisibility(group ? View.VISIBLE : View.GONE);
        titleBar.setRightLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(ChatActivity.this, EmChatSettingsActivity.class)
                        .putExtra("userId", toChatUsername), REQUEST_GROUP_SETTINGS);
            }
        });
        if (group) {
            EMGroup g = EMClient.getInstance().groupManager().getGroup(toChatUsername);
            // Falls back to the id when the group is not known locally.
            titleBar.setTitle(g != null ? g.getGroupName() : toChatUsername);
        } else {
            TextView title = (TextView) titleBar.findViewById(R.id.title);
            EaseUserUtils.setUserInfo(this, toChatUsername, title, null);
        }
        // The final true asks the SDK to create the conversation if it does not exist yet, so the
        // conversation is not null afterwards.
        conversation = EMClient.getInstance().chatManager().getConversation(toChatUsername,
                group ? EMConversation.EMConversationType.GroupChat : EMConversation.EMConversationType.Chat, true);
        conversation.markAllMessagesAsRead();
        listView = (ListView) findViewById(R.id.message_list);
        adapter = new MessageAdapter();
        listView.setAdapter(adapter);
        input = (EditText) findViewById(R.id.chat_input);
        // The "@" watcher is attached only in groups; one-to-one chats never open the member
        // picker.
        if (group) {
            input.addTextChangedListener(atWatcher);
        }
        findViewById(R.id.chat_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        refresh();
        // Registered after refresh(), so the list already exists when the first event arrives.
        // onDestroy removes it.
        EMClient.getInstance().chatManager().addMessageListener(messageListener);
    }

    @Override
    protected void onDestroy() {
        EMClient.getInstance().chatManager().removeMessageListener(messageListener);
        super.onDestroy();
    }

    private void send() {
        // Text made only of spaces is not sent, but other text is sent exactly as typed, including
        // its spaces.
        String text = input.getText().toString();
        if (text.trim().isEmpty()) {
            return;
        }
        EMMessage message = EMMessage.createTxtSendMessage(text, toChatUsername);
        if (group) {
            message.setChatType(EMMessage.ChatType.GroupChat);
        }
        // Each message carries the sender's nickname and avatar URL, with null turned into an
        // empty string. Without a current community user, neither attribute is set.
        CommunityUser me = AllOnlineApp.getCommunityUser();
        if (me != null) {
            message.setAttribute("garroria.ext.nickname", me.getName() == null ? "" : me.getName());
            message.setAttribute("garroria.ext.imageurl", me.getImg() == null ? "" : me.getImg());
        }
        EMClient.getInstance().chatManager().sendMessage(message);
        input.setText("");
        // The list is reloaded from the conversation, which is expected to include the message
        // just sent.
        refresh();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Leaving the group in settings comes back as RESULT_EXIT, and the chat then closes.
        if (requestCode == REQUEST_GROUP_SETTINGS && resultCode == EmChatSettingsActivity.RESULT_EXIT) {
            finish(); // left the group
        }
        if (requestCode == REQUEST_SELECT_AT_USER && resultCode == RESULT_OK && data != null) {
            CommunityUser user = ChatDataManager.getLocalUser(data.getStringExtra(EmSelectAtUserActivity.EXTRA_USER_ID));
            if (user != null) {
                // The "@" is already in the input, so only the picked member's name and a space
                // are added; if the user is not found locally, nothing is added.
                input.append(user.getName() + " ");
            }
        }
    }

    /** In a group, typing "@" opens the member picker; the picked name follows the "@". */
    private final TextWatcher atWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // count == 1 means exactly one character was inserted at start, so typing "@" opens
            // the picker but pasting longer text that contains "@" does not.
            if (count == 1 && s.charAt(start) == '@') {
                Intent intent = new Intent(ChatActivity.this, EmSelectAtUserActivity.class);
                // The group's id is passed under the picker's user-id extra.
                intent.putExtra(EmSelectAtUserActivity.EXTRA_USER_ID, toChatUsername);
                startActivityForResult(intent, REQUEST_SELECT_AT_USER);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Rebuilds the list from every message in the conversation and scrolls to the last one.
     */
    protected void refresh() {
        messages.clear();
        messages.addAll(conversation.getAllMessages());
        adapter.notifyDataSetChanged();
        listView.setSelection(messages.size() - 1);
    }

    private final EMMessageListener messageListener = new EMMessageListener() {
        @Override
        public void onMessageReceived(List<EMMessage> list) {
            // Runs on an IM thread. One UI refresh is queued as soon as any message in the batch
            // belongs to this chat; the return skips the rest of the batch, so the whole batch
            // causes only one refresh.
            for (EMMessage m : list) {
                if (toChatUsername.equals(m.conversationId())) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Marking the conversation read again keeps messages that arrive while
                            // the screen is open from counting as unread.
                            conversation.markAllMessagesAsRead();
                            refresh();
                        }
                    });
                    return;
                }
            }
        }

        @Override
        public void onCmdMessageReceived(List<EMMessage> list) {
        }

        @Override
        public void onMessageRead(List<EMMessage> list) {
        }

        @Override
        public void onMessageDelivered(List<EMMessage> list) {
        }

        @Override
        public void onMessageRecalled(List<EMMessage> list) {
        }

        @Override
        public void onMessageChanged(EMMessage message, Object change) {
        }
    };

    private class MessageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Object getItem(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, because the list is replaced whole on every refresh.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every visible property below is set on each call, including
            // the hidden ones; otherwise a reused row would keep the previous message's state.
            if (convertView == null) {
                convertView = LayoutInflater.from(ChatActivity.this).inflate(R.layout.item_chat_message, parent, false);
            }
            EMMessage m = messages.get(position);
            boolean mine = m.direct() == EMMessage.Direct.SEND;
            ((TextView) convertView.findViewById(R.id.chat_time)).setText(EaseDateUtil.formatSpecialMills(m.getMsgTime()));
            ((LinearLayout) convertView.findViewById(R.id.chat_row)).setGravity(mine ? Gravity.END : Gravity.START);
            TextView nickname = (TextView) convertView.findViewById(R.id.chat_nickname);
            nickname.setVisibility(mine ? View.GONE : View.VISIBLE);
            if (!mine) {
                // Only messages from others show a nickname; the message is passed along with the
                // sender id, for a lookup that may use it.
                EaseUserUtils.setUserInfo(ChatActivity.this, m.getFrom(), nickname, null, m);
            }
            TextView content = (TextView) convertView.findViewById(R.id.chat_content);
            // The content is the SDK's digest of the message, so any message type appears as a
            // short piece of text.
            content.setText(EaseCommonUtils.getMessageDigest(m, ChatActivity.this));
            content.setBackgroundResource(mine ? R.color.chat_bubble_mine : R.color.chat_bubble_other);
            // The failure mark appears only on this user's own messages whose status is FAIL.
            convertView.findViewById(R.id.chat_failed).setVisibility(
                    mine && m.status() == EMMessage.Status.FAIL ? View.VISIBLE : View.GONE);
            // The red dot is always hidden in this list.
            convertView.findViewById(R.id.chat_red_dot).setVisibility(View.GONE);
            return convertView;
        }
    }
}
