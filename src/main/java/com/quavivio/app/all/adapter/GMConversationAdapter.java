/*
 * Builds conversation rows from two sources: an optional customer-service EMConversation and a
 * copied list of GMConversations. Chat-room subjects are looked up by numeric conversation id.
 * offset() ties the two together: when the customer conversation is set, it takes row 0 and every
 * GMConversation row moves down by one, which getCount and getItem both rely on. The setters
 * replace the held data without calling notifyDataSetChanged, so the caller must redraw after
 * changing anything.
 */
package com.quavivio.app.all.adapter;

import android.content.Context;
import android.support.v4.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chatui.Constant;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.hyphenate.easeui.utils.EaseDateUtil;
import com.quavivio.app.all.R;

import net.garroria.im.chat.GMChatRoom;
import net.garroria.im.chat.GMConstant;
import net.garroria.im.chat.GMConversation;
import net.garroria.im.chat.GMMessage;
import net.garroria.im.chat.GMTextMessageBody;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the GM messages screen: the customer-service conversation first when there is one,
 * then one row per chat room with its subject, last message, time and unread count.
 */
public class GMConversationAdapter extends BaseAdapter {
    private final Context context;
    /**
     * A private snapshot that setConversations replaces whole; rows only ever read this copy.
     */
    private List<GMConversation> conversations = new ArrayList<>();
    private EMConversation customerConversation;
    /**
     * Rooms keyed by the numeric form of a conversation id. It starts empty, so lookups before
     * setChatRooms just miss and the rows show the raw id.
     */
    private LongSparseArray<GMChatRoom> chatRooms = new LongSparseArray<>();

    public GMConversationAdapter(Context context, List<GMConversation> conversations, EMConversation customer) {
        this.context = context;
        setConversations(conversations);
        this.customerConversation = customer;
    }

    /** Keeps a copy, so a load filling the list meanwhile does not change the rows shown. */
    public void setConversations(List<GMConversation> list) {
        // Holds the caller's list lock while copying, so a writer that locks the same list cannot
        // change it mid-copy. A null list throws here.
        synchronized (list) {
            conversations = new ArrayList<>(list);
        }
    }

    public void setCustomerConversation(EMConversation customer) {
        this.customerConversation = customer;
    }

    public EMConversation getCustomerConversation() {
        return customerConversation;
    }

    public void setChatRooms(LongSparseArray<GMChatRoom> rooms) {
        // Keeps a shallow copy, so later puts or removes on the caller's array don't change
        // lookups until the next call.
        this.chatRooms = rooms.clone();
    }

    private int offset() {
        // 1 when the customer row exists, else 0; every mapping from position to index subtracts
        // this.
        return customerConversation == null ? 0 : 1;
    }

    @Override
    public int getCount() {
        return conversations.size() + offset();
    }

    /** Row 0 is the customer-service EMConversation when there is one; the others are GMConversations. */
    @Override
    public Object getItem(int position) {
        if (position < offset()) {
            return customerConversation;
        }
        // Example: with a customer row, position 3 maps to conversations index 2; without one, to
        // index 3. Out-of-range indexes give null.
        int i = position - offset();
        return i >= 0 && i < conversations.size() ? conversations.get(i) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_gm_conversation, parent, false);
        }
        TextView name = (TextView) convertView.findViewById(R.id.conv_name);
        TextView message = (TextView) convertView.findViewById(R.id.conv_message);
        TextView time = (TextView) convertView.findViewById(R.id.conv_time);
        TextView unread = (TextView) convertView.findViewById(R.id.conv_unread);
        Object item = getItem(position);
        int unreadCount = 0;
        // The row kind is chosen by the item's class rather than by position, so it stays right
        // whether or not offset() is 1.
        if (item instanceof EMConversation) {
            EMConversation customer = (EMConversation) item;
            name.setText(Constant.CustomerServiceConfig.helpDeskNickname);
            EMMessage last = customer.getLastMessage();
            message.setText(last == null ? "" : EaseCommonUtils.getMessageDigest(last, context));
            time.setText(last == null ? "" : EaseDateUtil.formatSpecialMills(last.getMsgTime()));
            unreadCount = customer.getUnreadMsgCount();
        } else {
            GMConversation conversation = (GMConversation) item;
            GMChatRoom room = roomOf(conversation);
            // Uses the room subject, falling back to the conversation id when the room is unknown
            // or has no subject.
            name.setText(room != null && room.getSubject() != null ? room.getSubject() : conversation.conversationId());
            GMMessage last = conversation.getLastMessage();
            message.setText(last == null ? "" : digest(last));
            time.setText(last == null ? "" : EaseDateUtil.formatSpecialMills(last.getTimestamp()));
            unreadCount = conversation.getUnreadMsgCount();
        }
        // Caps the badge text: 150 unread shows "99+" and 7 shows "7"; a count of 0 hides the
        // badge.
        unread.setText(unreadCount > 99 ? "99+" : String.valueOf(unreadCount));
        unread.setVisibility(unreadCount > 0 ? View.VISIBLE : View.GONE);
        return convertView;
    }

    /**
     * A non-numeric id such as "abc" gives null instead of throwing, so that row keeps its id as
     * its name.
     */
    private GMChatRoom roomOf(GMConversation conversation) {
        try {
            return chatRooms.get(Long.parseLong(conversation.conversationId()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** "nickname: text" for a room message whose sender gave a nickname, else the text. */
    private String digest(GMMessage last) {
        // The text depends on the body type: the message text for TEXT, fixed strings for VOICE
        // and IMAGE, and a generic string for anything else.
        String text;
        if (last.getBodyType() == GMConstant.MsgBodyType.TEXT) {
            text = ((GMTextMessageBody) last.getMsgBody()).getText();
        } else if (last.getBodyType() == GMConstant.MsgBodyType.VOICE) {
            text = context.getString(R.string.chat_voice_digest);
        } else if (last.getBodyType() == GMConstant.MsgBodyType.IMAGE) {
            text = context.getString(R.string.chat_image);
        } else {
            text = context.getString(R.string.chat_other);
        }
        try {
            // A null or empty ext yields no nickname. Malformed JSON is caught below, so the plain
            // text is returned.
            String nickname = last.getExt() == null || last.getExt().isEmpty() ? ""
                    : new JSONObject(last.getExt()).optString("garroria.ext.nickname", "");
            // Only received messages get the prefix: a received "hi" with nickname N gives "N:
            // hi", while a sent one gives just "hi".
            if (!nickname.isEmpty() && last.getDirection() == GMConstant.MsgDirection.RECEIVE) {
                return nickname + ": " + text;
            }
        } catch (Exception ignore) {
        }
        return text;
    }
}
