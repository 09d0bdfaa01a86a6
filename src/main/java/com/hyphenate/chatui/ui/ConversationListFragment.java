/*
 * Lists the chat client's conversations that hold at least one message, with the most recent last
 * message first, and opens ChatActivity for the tapped one. refresh rebuilds the shared
 * conversations list from the chat manager and notifies ConversationAdapter, which reads that same
 * list by position, so the list and the adapter must always change together. refresh runs when the
 * view is created and on every resume, and does nothing before onCreateView has set the adapter.
 * The static greeting methods add one local welcome message to the help desk conversation before
 * that chat opens.
 */
package com.hyphenate.chatui.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.chatui.Constant;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.hyphenate.easeui.utils.EaseDateUtil;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.quavivio.app.all.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The Hyphenate conversations of the logged-in account, the latest first: a group shows its name
 * and "nickname:message", a chat the other user's name and the message; each with its time and
 * unread count. A tap opens the chat. The number given is the count of new comments, shown above
 * the list when there are any.
 */
public class ConversationListFragment extends Fragment {
    /**
     * Built once by fetchCustomerRobotGreetings and shared by every instance of the fragment; it
     * is null until then.
     */
    private static String greetings;

    /**
     * The adapter's backing list, in display order. refresh replaces its contents but never the
     * list object, so the adapter always reads the same instance.
     */
    private final List<EMConversation> conversations = new ArrayList<>();
    /**
     * This stays 0 when the no-argument constructor is used, and the comment banner is then
     * hidden.
     */
    private int newCommentCount;
    private ConversationAdapter adapter;
    private TextView commentsView;

    public ConversationListFragment() {
    }

    /**
     * The count is kept only in this field and not in fragment arguments, so it is set only when
     * this constructor is called directly.
     */
    @SuppressLint("ValidFragment")
    public ConversationListFragment(int newCommentCount) {
        this.newCommentCount = newCommentCount;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.ease_fragment_conversation_list, container, false);
        commentsView = (TextView) root.findViewById(R.id.new_comments);
        ListView list = (ListView) root.findViewById(R.id.list);
        list.setEmptyView(root.findViewById(R.id.empty));
        adapter = new ConversationAdapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes conversations directly, which matches the adapter because
                // getItemId returns the position and no header view is added.
                EMConversation conversation = conversations.get(position);
                // Before the help desk chat opens, its greeting message is ensured in the
                // conversation, so the chat screen finds it there.
                if (conversation.conversationId().equals(Constant.CustomerServiceConfig.helpDeskUsername)) {
                    loadRobotGreetings(conversation.conversationId());
                }
                Intent intent = new Intent(getActivity(), ChatActivity.class);
                // The extras pass the conversation id and its type to ChatActivity.
                intent.putExtra("userId", conversation.conversationId());
                intent.putExtra("chatType", conversation.getType());
                startActivity(intent);
            }
        });
        // The adapter is set just above, so this first refresh fills the list before the view is
        // returned.
        refresh();
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    /** Reads the conversations again. */
    public void refresh() {
        // Guards against calls made before onCreateView, such as an early onResume; commentsView
        // is also still unset at that point.
        if (adapter == null) {
            return;
        }
        List<EMConversation> list = new ArrayList<>();
        for (EMConversation c : EMClient.getInstance().chatManager().getAllConversations().values()) {
            // Empty conversations are skipped, so every one that is kept has a last message for
            // the comparator below to read.
            if (c.getAllMsgCount() > 0) {
                list.add(c);
            }
        }
        Collections.sort(list, new Comparator<EMConversation>() {
            @Override
            public int compare(EMConversation a, EMConversation b) {
                // The arguments are reversed to give descending order: a conversation last active
                // at 2000 ms sorts before one at 1000 ms.
                return Long.compare(b.getLastMessage().getMsgTime(), a.getLastMessage().getMsgTime());
            }
        });
        // The new list is built separately and copied in only once it is sorted;
        // notifyDataSetChanged then makes the ListView read it again.
        conversations.clear();
        conversations.addAll(list);
        adapter.notifyDataSetChanged();
        // With the default count of 0 the banner is GONE, but its text is still formatted with the
        // count.
        commentsView.setVisibility(newCommentCount > 0 ? View.VISIBLE : View.GONE);
        commentsView.setText(getString(R.string.new_comment_count, newCommentCount));
    }

    /** The help desk's greeting, once asked for (the module's own words until the desk gives others). */
    public static void fetchCustomerRobotGreetings() {
        // Only the first call builds the text, and the help desk nickname is read at that moment,
        // so later changes to the nickname do not reach the greeting.
        if (greetings == null) {
            greetings = "您好，我是" + Constant.CustomerServiceConfig.helpDeskNickname + "，请问有什么可以帮您？";
        }
    }

    /** Puts the help desk's greeting into its conversation unless the conversation already begins with it. */
    public static void loadRobotGreetings(String helpDesk) {
        // Ensures greetings is non-null before the equals check below.
        fetchCustomerRobotGreetings();
        // The final true asks the chat manager to create the conversation if it does not exist
        // yet.
        EMConversation conversation = EMClient.getInstance().chatManager()
                .getConversation(helpDesk, EMConversation.EMConversationType.Chat, true);
        // A text message that exactly matches the greeting means it was already added, so repeated
        // calls add nothing more.
        for (EMMessage m : conversation.getAllMessages()) {
            if (m.getBody() instanceof EMTextMessageBody
                    && greetings.equals(((EMTextMessageBody) m.getBody()).getMessage())) {
                return;
            }
        }
        // Built as a received message from the help desk to the current user and marked read, so
        // it appears as the desk's words without raising the unread count.
        EMMessage welcome = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
        welcome.setFrom(helpDesk);
        welcome.setTo(EMClient.getInstance().getCurrentUser());
        welcome.addBody(new EMTextMessageBody(greetings));
        welcome.setUnread(false);
        conversation.appendMessage(welcome);
    }

    /** The help desk's conversation, greeting first. */
    public static EMConversation loadCustomerServiceWellcome(String helpDesk) {
        // Looks up again, by id, the same conversation that loadRobotGreetings found or created.
        loadRobotGreetings(helpDesk);
        return EMClient.getInstance().chatManager().getConversation(helpDesk);
    }

    /**
     * Holds no data of its own and reads the fragment's conversations list directly.
     */
    private class ConversationAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return conversations.size();
        }

        @Override
        public Object getItem(int position) {
            return conversations.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A new row is inflated only when the ListView has none to reuse, so every view
                // below is filled again on each call.
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_gm_conversation, parent, false);
            }
            EMConversation c = conversations.get(position);
            TextView name = (TextView) convertView.findViewById(R.id.conv_name);
            TextView message = (TextView) convertView.findViewById(R.id.conv_message);
            TextView time = (TextView) convertView.findViewById(R.id.conv_time);
            TextView unread = (TextView) convertView.findViewById(R.id.conv_unread);
            EMMessage last = c.getLastMessage();
            // Clears tags left by an earlier use of a recycled row before the user helpers fill
            // the views again.
            message.setTag(null);
            if (c.isGroup()) {
                EMGroup group = EMClient.getInstance().groupManager().getGroup(c.conversationId());
                name.setTag(null);
                // Falls back to the raw conversation id when the group manager has no record of
                // the group.
                name.setText(group != null ? group.getGroupName() : c.conversationId());
                // Both branches set the same digest; only a received message also passes its
                // sender and the message view to setConversationInfo.
                if (last.direct() == EMMessage.Direct.RECEIVE) {
                    message.setText(EaseCommonUtils.getMessageDigest(last, getActivity()));
                    EaseUserUtils.setConversationInfo(getActivity(), last.getFrom(), message, last, null);
                } else {
                    message.setText(EaseCommonUtils.getMessageDigest(last, getActivity()));
                }
            } else {
                // In a one-to-one chat the conversation id is the other party's id, and
                // setUserInfo fills the name view from it.
                EaseUserUtils.setUserInfo(getActivity(), c.conversationId(), name, null, last);
                message.setText(EaseCommonUtils.getMessageDigest(last, getActivity()));
            }
            time.setText(EaseDateUtil.formatSpecialMills(last.getMsgTime()));
            int count = c.getUnreadMsgCount();
            // Counts above 99 are capped, so 150 unread shows "99+" and 7 shows "7"; a count of 0
            // hides the badge.
            unread.setText(count > 99 ? "99+" : String.valueOf(count));
            unread.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
            return convertView;
        }
    }
}
