/*
 * Runs a chat room's conversation screen on the GM IM client. onCreate reads the extras, opens the
 * conversation, connects the pull-to-refresh list to the message adapter and the text box to the
 * sender, and registers a message listener that onDestroy removes. The adapter is the only view of
 * the conversation: sending, arriving messages, member loading and resuming all end in one of its
 * refresh calls. The draft moves between the text box and ConversationDataManager in onResume and
 * onPause, and the @ watcher is detached while the draft is put back.
 */
package com.quavivio.app.all.tabinfo;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.goomeim.adapter.ChatMessageAdapter;
import com.goomeim.chat.ChatHelper;
import com.goomeim.chat.ChatMessageSender;
import com.goomeim.chat.MessageListener;
import com.goomeim.data.ConversationDataManager;
import com.goomeim.session.ChatNotifier;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.quavivio.app.all.R;
import com.quavivio.app.all.activity.BaseCommunityActivity;
import com.quavivio.app.all.ui.im.GmChatSettingsActivity;
import com.quavivio.app.all.ui.im.GmSelectAtUserActivity;

import net.garroria.im.GMError;
import net.garroria.im.GMValueCallBack;
import net.garroria.im.chat.GMChatManager;
import net.garroria.im.chat.GMChatRoom;
import net.garroria.im.chat.GMClient;
import net.garroria.im.chat.GMConstant;
import net.garroria.im.chat.GMConversation;
import net.garroria.im.chat.GMMessage;
import net.garroria.im.chat.GMPageResult;
import net.garroria.im.chat.GMChatroomMemberInfo;

import java.util.List;

/**
 * A chat room's screen, opened from the messages list with the extras "userId" (the conversation
 * id, the room id as text) and "chatType". It shows the conversation, pulling down loads older
 * messages, and it sends text; typing "@" picks a member to mention, and the title's option opens
 * the room's settings. The draft is kept while the screen is away.
 */
public class GMChatActivity extends BaseCommunityActivity {
    /**
     * Request codes for the settings screen and the member picker; onActivityResult tells their
     * results apart by these codes.
     */
    static final int REQUEST_SETTINGS = 3;
    static final int REQUEST_SELECT_USER = 10001;
    /**
     * The number of older messages read from the device store on each pull.
     */
    private static final int PAGE = 20;
    /**
     * The page size of the single member request made when the screen opens.
     */
    private static final int MEMBERS_PAGE = 500;

    private String conversationId;
    /**
     * The numeric form of conversationId, which the room manager, adapter, sender and both child
     * screens take.
     */
    private long roomId;
    private GMConstant.ConversationType chatType;
    private GMConversation conversation;
    private ChatMessageAdapter adapter;
    private ChatMessageSender sender;
    private PullToRefreshListView listView;
    private EditText input;

    /**
     * Returns this screen's layout resource to BaseCommunityActivity.
     */
    @Override
    protected int cancelToast() {
        return R.layout.activity_gm_chat;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        conversationId = getIntent().getStringExtra("userId");
        chatType = (GMConstant.ConversationType) getIntent().getSerializableExtra("chatType");
        GMChatManager chatManager = GMClient.getInstance().chatManager();
        // Without an id, a type or a chat manager there is nothing to show, so the screen closes
        // before any view is set up; onResume and onPause then see a null input and do nothing.
        if (conversationId == null || chatType == null || chatManager == null) {
            finish();
            return;
        }
        // The conversation id must be the room number in decimal, because parseLong throws
        // NumberFormatException on anything else.
        roomId = Long.parseLong(conversationId);
        GMChatRoom room = GMClient.getInstance().chatroomManager().getRoomById(roomId);
        // When the room is not known on the device, the raw id becomes the title.
        titleView.setText(room != null ? room.getSubject() : conversationId);
        optionView.setText(R.string.chat_settings);
        optionView.setVisibility(View.VISIBLE);

        conversation = chatManager.getConversation(conversationId, chatType, true);
        // Marking everything read as the screen opens clears the room's unread messages.
        conversation.markAllMessagesAsRead();
        listView = (PullToRefreshListView) findViewById(R.id.chat_list);
        // Only a pull down from the top is allowed, and it loads older messages, not newer ones.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                loadOlder();
            }
        });
        adapter = new ChatMessageAdapter(this, roomId, chatType, conversation, listView.getRefreshableView());
        adapter.setShowNickname(true);
        listView.setAdapter(adapter);
        // Fills the list and scrolls it to the newest message.
        adapter.refreshSelectLast();

        // Called after the adapter exists, because the success callback refreshes the adapter.
        loadMembers();

        sender = new ChatMessageSender(this, roomId, chatType);
        sender.setSendCallback(new ChatMessageSender.SendCallback() {
            @Override
            public void onSendComplete(boolean success) {
                // The list is refreshed whether the send succeeded or not.
                adapter.refreshSelectLast();
            }
        });
        input = (EditText) findViewById(R.id.chat_input);
        input.addTextChangedListener(atWatcher);
        findViewById(R.id.chat_send).setOnClickListener(this);
        // Registered last, once the screen is fully set up; onDestroy removes it again.
        ChatHelper.getInstance().addMessageListener(messageListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // input is null only when onCreate closed the screen early.
        if (input == null) {
            return;
        }
        // The watcher is taken off while the draft is put back, so an "@" in the draft does not
        // open the member picker. The cursor then moves to the end of the text.
        input.removeTextChangedListener(atWatcher);
        input.setText(ConversationDataManager.getInstance().getDraft(conversationId));
        input.setSelection(input.length());
        input.addTextChangedListener(atWatcher);
        ChatNotifier notifier = ChatHelper.getInstance().getNotifier();
        if (notifier != null) {
            notifier.reset();
        }
        // Picks up messages that arrived while the screen was in the background.
        adapter.refresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (input != null) {
            // Whatever is typed is saved, empty text included, so after a send the draft is empty.
            ConversationDataManager.getInstance().saveDraft(conversationId, input.getText().toString());
        }
    }

    @Override
    protected void onDestroy() {
        ChatHelper.getInstance().removeMessageListener(messageListener);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // The send button's clicks arrive here because onCreate made this activity its listener;
        // every other view id goes to the base class.
        if (v.getId() == R.id.chat_send) {
            send();
        } else {
            super.onClick(v);
        }
    }

    /** The title's option: the room's settings. */
    @Override
    protected void onHeaderOptionClick() {
        Intent intent = new Intent(this, GmChatSettingsActivity.class);
        intent.putExtra("user_id", roomId);
        startActivityForResult(intent, REQUEST_SETTINGS);
    }

    private void send() {
        String text = input.getText().toString();
        // Blank or whitespace-only text is not sent; any other text is sent exactly as typed,
        // spaces included.
        if (text.trim().isEmpty()) {
            return;
        }
        sender.sendRoomText(text);
        // Clearing the box removes text without inserting any, so the @ watcher sees count 0 and
        // does nothing.
        input.setText("");
        sender.clearDraft();
        adapter.refreshSelectLast();
    }

    /** The room's members, so that the list names the senders (and the @ picker has them). */
    private void loadMembers() {
        GMClient.getInstance().chatroomManager().getChatroomMemberListFromServerWithId(roomId, 0, MEMBERS_PAGE,
                new GMValueCallBack<GMPageResult<GMChatroomMemberInfo>>() {
                    @Override
                    public void onSuccess(GMPageResult<GMChatroomMemberInfo> value) {
                        adapter.refresh();
                    }

                    @Override
                    public void onError(GMError error) {
                    }
                });
    }

    /** Older messages before the first one shown, from the device's store. */
    private void loadOlder() {
        // Older messages are found relative to the first one shown; with an empty list there is no
        // anchor, and nothing is loaded.
        GMMessage first = adapter.getFirstMessage();
        if (first != null) {
            List<GMMessage> older = conversation.loadMoreMsgFromDB(first.getMsgId(), PAGE);
            adapter.addMessages(older);
        }
        // The pull is always ended, so the refresh indicator stops even when nothing was loaded.
        listView.onRefreshComplete();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_EXIT from the settings screen closes this chat as well.
        if (requestCode == REQUEST_SETTINGS && resultCode == GmChatSettingsActivity.RESULT_EXIT) {
            finish(); // left the room
        }
        if (requestCode == REQUEST_SELECT_USER && resultCode == RESULT_OK && data != null) {
            // The picked name goes after the "@" the user typed, followed by a space; the appended
            // text ends in a space, so the watcher does not mistake it for a typed "@".
            String name = data.getStringExtra(GmSelectAtUserActivity.EXTRA_USER_NAME);
            if (name != null) {
                input.append(name + " ");
            }
        }
    }

    /** Typing "@" opens the member picker; the picked name follows the "@". */
    private final TextWatcher atWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // count is the number of characters just inserted at start, and only one inserted "@"
            // qualifies, so pasted text that contains "@" does not open the picker. Example:
            // typing "@" after "hi " gives start 3 and count 1, and s.charAt(3) is '@'.
            if (count == 1 && s.charAt(start) == '@') {
                Intent intent = new Intent(GMChatActivity.this, GmSelectAtUserActivity.class);
                intent.putExtra(GmSelectAtUserActivity.EXTRA_USER_ID, roomId);
                startActivityForResult(intent, REQUEST_SELECT_USER);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /** Messages arriving while the screen is open are read here. */
    private final MessageListener messageListener = new MessageListener() {
        @Override
        public void onMessageReceived(List<GMMessage> messages) {
            // One refresh per batch: the first message from this conversation marks all messages
            // read and ends the loop, while messages from other conversations are left alone.
            for (GMMessage m : messages) {
                if (conversationId.equals(m.getConversationId())) {
                    conversation.markAllMessagesAsRead();
                    adapter.refreshSelectLast();
                    return;
                }
            }
        }
    };
}
