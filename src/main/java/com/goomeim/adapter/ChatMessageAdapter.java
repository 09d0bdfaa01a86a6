/*
 * Backs a chat ListView with a snapshot of one conversation plus an optional trailing status row.
 * load() copies the conversation's messages and, for rooms with nicknames shown, fills a
 * uid-to-nickname map. refresh() and refreshSelectLast() post load() and notifyDataSetChanged() to
 * the list's UI thread. getView() binds each row from that snapshot and routes taps to the voice
 * player and long presses and resend taps to the item listener. The setters for nickname, red dot
 * and status row take effect only on the next refresh.
 */
package com.goomeim.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.goomeim.chat.MessageListItemClickListener;
import com.goomeim.utils.ChatUtils;
import com.goomeim.widget.chatrow.ChatRowVoicePlayer;
import com.hyphenate.easeui.utils.EaseDateUtil;
import com.quavivio.app.all.R;

import net.garroria.im.chat.GMChatRoomManager;
import net.garroria.im.chat.GMChatroomMemberInfo;
import net.garroria.im.chat.GMClient;
import net.garroria.im.chat.GMConstant;
import net.garroria.im.chat.GMConversation;
import net.garroria.im.chat.GMMessage;
import net.garroria.im.chat.GMTextMessageBody;
import net.garroria.im.chat.GMVoiceMessageBody;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The message list of one chat: the conversation's messages, oldest first, then the status row
 * (a placeholder message) when one is set. A row shows the time, the sender's nickname (when asked
 * for) and the message; the user's own messages stand on the right, and a failed one shows a mark
 * that resends it. A tap on a voice message plays it (in the player the list is handed to). refresh() may be called from any thread.
 */
public class ChatMessageAdapter extends BaseAdapter {
    private final Context context;
    private final long toChatId;
    private final GMConstant.ConversationType chatType;
    private final ListView listView;
    /**
     * May be null, in which case load() yields an empty list.
     */
    private GMConversation conversation;
    /**
     * Replaced as a whole by load(); the adapter reads it only through getCount(), getMessage()
     * and getView().
     */
    private List<GMMessage> messages = new ArrayList<>();
    /**
     * Filled only by load() and never cleared, so names from earlier loads stay in the map.
     */
    private final Map<Long, String> nicknames = new HashMap<>();
    /**
     * Setting it does not redraw the list; a refresh must follow for getCount() to show the extra
     * row.
     */
    private GMMessage statusMessage;
    private boolean showNickname;
    private boolean showRedDot;
    private MessageListItemClickListener itemClickListener;

    public ChatMessageAdapter(Context context, long toChatId, GMConstant.ConversationType chatType,
                              GMConversation conversation, ListView listView) {
        this.context = context;
        this.toChatId = toChatId;
        this.chatType = chatType;
        this.conversation = conversation;
        this.listView = listView;
        // Runs on the constructor's thread with showNickname still false, so no nicknames are
        // loaded until the first refresh.
        load();
    }

    public void setConversation(GMConversation conversation) {
        this.conversation = conversation;
        refresh();
    }

    public void setShowNickname(boolean show) {
        // Nicknames are fetched in load(), so turning this on shows room names only after the next
        // refresh.
        this.showNickname = show;
    }

    /** A red dot beside incoming voice messages not listened to yet. */
    public void setShowRedDot(boolean show) {
        this.showRedDot = show;
    }

    public void setItemClickListener(MessageListItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public GMMessage getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(GMMessage message) {
        this.statusMessage = message;
    }

    /** Reads the conversation again and redraws the list. */
    public void refresh() {
        // Posting to the ListView runs both load() and notifyDataSetChanged() on its UI thread.
        // The data therefore never changes under the list between the two steps.
        listView.post(new Runnable() {
            @Override
            public void run() {
                load();
                notifyDataSetChanged();
            }
        });
    }

    /** As refresh(), then shows the last row. */
    public void refreshSelectLast() {
        listView.post(new Runnable() {
            @Override
            public void run() {
                load();
                notifyDataSetChanged();
                // getCount() includes the status row, so the status row is selected when one is
                // set.
                listView.setSelection(getCount() - 1);
            }
        });
    }

    /** Older messages were loaded into the conversation: the list shows them. */
    public void addMessages(List<GMMessage> older) {
        // The list passed in is not read; the new rows come from reloading the conversation.
        refresh();
    }

    public GMMessage getFirstMessage() {
        return messages.isEmpty() ? null : messages.get(0);
    }

    public GMMessage getMessage(int position) {
        if (position >= 0 && position < messages.size()) {
            return messages.get(position);
        }
        // Position equal to the message count is the status row. For example, with 3 messages and
        // a status message getCount() is 4 and position 3 returns the status message; any other
        // position returns null.
        return position == messages.size() ? statusMessage : null;
    }

    @Override
    public int getCount() {
        return messages.size() + (statusMessage == null ? 0 : 1);
    }

    @Override
    public Object getItem(int position) {
        return getMessage(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when older messages are prepended.
        return position;
    }

    private void load() {
        // A copy, so later changes to the conversation stay out of the list until the next load().
        messages = conversation == null ? new ArrayList<GMMessage>() : new ArrayList<>(conversation.getAllMessages());
        GMChatRoomManager rooms = GMClient.getInstance().chatroomManager();
        // Only non-CHAT conversations fetch member nicknames, and only when showNickname is set.
        if (showNickname && rooms != null && chatType != GMConstant.ConversationType.CHAT) {
            List<GMChatroomMemberInfo> members = rooms.getChatroomMemberListWithId(toChatId);
            if (members != null) {
                for (GMChatroomMemberInfo m : members) {
                    nicknames.put(m.getUid(), m.getNickname());
                }
            }
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so every view state and listener below is set on each call rather
        // than only at inflation.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_chat_message, parent, false);
        }
        final GMMessage message = getMessage(position);
        TextView time = (TextView) convertView.findViewById(R.id.chat_time);
        TextView nickname = (TextView) convertView.findViewById(R.id.chat_nickname);
        TextView content = (TextView) convertView.findViewById(R.id.chat_content);
        TextView failed = (TextView) convertView.findViewById(R.id.chat_failed);
        View redDot = convertView.findViewById(R.id.chat_red_dot);
        LinearLayout row = (LinearLayout) convertView.findViewById(R.id.chat_row);
        boolean mine = message.getDirection() == GMConstant.MsgDirection.SEND;

        time.setText(EaseDateUtil.formatSpecialMills(message.getTimestamp()));
        row.setGravity(mine ? Gravity.END : Gravity.START);
        nickname.setVisibility(showNickname && !mine ? View.VISIBLE : View.GONE);
        nickname.setText(nicknameOf(message));
        content.setText(textOf(message));
        content.setBackgroundResource(mine ? R.color.chat_bubble_mine : R.color.chat_bubble_other);
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (message.getBodyType() == GMConstant.MsgBodyType.VOICE && message.getMsgBody() != null) {
                    // The player gets the position, not the message, so it resolves the row
                    // against the list it was handed.
                    ChatRowVoicePlayer.getInstance().play(position);
                }
            }
        });
        content.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onBubbleLongClick(message);
                }
                return true;
            }
        });
        // The failed mark shows only on the user's own messages with status FAILED; the listener
        // is attached either way but cannot be tapped while the mark is hidden.
        failed.setVisibility(mine && message.getStatus() == GMConstant.MsgStatus.FAILED ? View.VISIBLE : View.GONE);
        failed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onResendClick(message);
                }
            }
        });
        // An incoming voice message without the "garroria.ext.listened" ext, or with it set to 0,
        // counts as not yet heard.
        redDot.setVisibility(showRedDot && !mine && message.getBodyType() == GMConstant.MsgBodyType.VOICE
                && ChatUtils.getIntExt(message, "garroria.ext.listened", 0) == 0 ? View.VISIBLE : View.GONE);
        return convertView;
    }

    /** The nickname the sender gave in the message, else the one the room knows, else the uid. */
    private String nicknameOf(GMMessage message) {
        // Unparseable ext JSON is ignored, and the lookup falls through to the room's map.
        try {
            if (message.getExt() != null && !message.getExt().isEmpty()) {
                String name = new JSONObject(message.getExt()).optString("garroria.ext.nickname", "");
                if (!name.isEmpty()) {
                    return name;
                }
            }
        } catch (Exception ignore) {
        }
        String known = nicknames.get(message.getFrom());
        // A sender 1024 with no ext name and no room entry shows as "1024".
        return known != null ? known : String.valueOf(message.getFrom());
    }

    private String textOf(GMMessage message) {
        switch (message.getBodyType()) {
            case TEXT:
                return ((GMTextMessageBody) message.getMsgBody()).getText();
            case VOICE:
                GMVoiceMessageBody voice = (GMVoiceMessageBody) message.getMsgBody();
                // A voice message without a body shows a duration of 0.
                return context.getString(R.string.chat_voice, voice == null ? 0 : voice.getDuration());
            case IMAGE:
                return context.getString(R.string.chat_image);
            case LOCATION:
                return context.getString(R.string.chat_location);
            default:
                return context.getString(R.string.chat_other);
        }
    }
}
