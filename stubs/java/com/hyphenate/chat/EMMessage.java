/* Stands in for the Hyphenate IM SDK (com.hyphenate, not served): a message, with its bodies and attributes. */
package com.hyphenate.chat;

import com.hyphenate.EMCallBack;
import com.hyphenate.exceptions.HyphenateException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class EMMessage {
    public enum Type {TXT, IMAGE, VIDEO, LOCATION, VOICE, FILE, CMD}

    public enum Direct {SEND, RECEIVE}

    public enum ChatType {Chat, GroupChat, ChatRoom}

    public enum Status {SUCCESS, FAIL, INPROGRESS, CREATE}

    private static final AtomicLong lastId = new AtomicLong();

    private String msgId;
    private String from;
    private String to;
    private long msgTime;
    private final Type type;
    private final Direct direct;
    private ChatType chatType = ChatType.Chat;
    private Status status = Status.CREATE;
    private boolean unread;
    private boolean acked;
    private final List<EMMessageBody> bodies = new ArrayList<>();
    private final Map<String, Object> attributes = new LinkedHashMap<>();
    private EMCallBack statusCallback;

    private EMMessage(Type type, Direct direct) {
        this.type = type;
        this.direct = direct;
        this.msgId = String.valueOf(lastId.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis())));
        this.msgTime = System.currentTimeMillis();
    }

    /** A text from the logged-in user to a user or a group (set the chat type for a group). */
    public static EMMessage createTxtSendMessage(String content, String to) {
        EMMessage m = new EMMessage(Type.TXT, Direct.SEND);
        m.from = EMClient.getInstance().getCurrentUser();
        m.to = to;
        m.addBody(new EMTextMessageBody(content));
        return m;
    }

    public static EMMessage createReceiveMessage(Type type) {
        EMMessage m = new EMMessage(type, Direct.RECEIVE);
        m.unread = true;
        return m;
    }

    /** The same message as another object, as the SDK hands out from its store. */
    public EMMessage copy() {
        EMMessage m = new EMMessage(type, direct);
        m.msgId = msgId;
        m.from = from;
        m.to = to;
        m.msgTime = msgTime;
        m.chatType = chatType;
        m.status = status;
        m.unread = unread;
        m.bodies.addAll(bodies);
        m.attributes.putAll(attributes);
        return m;
    }

    public void addBody(EMMessageBody body) {
        bodies.add(body);
    }

    /** The first body. */
    public EMMessageBody getBody() {
        return bodies.isEmpty() ? null : bodies.get(0);
    }

    public Map<String, Object> ext() {
        return attributes;
    }

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public String getStringAttribute(String name, String otherwise) {
        Object value = attributes.get(name);
        return value instanceof String ? (String) value : otherwise;
    }

    public String getStringAttribute(String name) throws HyphenateException {
        Object value = attributes.get(name);
        if (!(value instanceof String)) {
            throw new HyphenateException(500, "attribute " + name + " not found");
        }
        return (String) value;
    }

    /** The conversation the message belongs to: the other user, or the group. */
    public String conversationId() {
        return direct == Direct.RECEIVE && chatType == ChatType.Chat ? from : to;
    }

    public String getMsgId() {
        return msgId;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public void setMsgTime(long msgTime) {
        this.msgTime = msgTime;
    }

    public Type getType() {
        return type;
    }

    public Direct direct() {
        return direct;
    }

    public ChatType getChatType() {
        return chatType;
    }

    public void setChatType(ChatType chatType) {
        this.chatType = chatType;
    }

    public Status status() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    /** The receiver has told the sender it read the message (ackMessageRead). */
    public boolean isAcked() {
        return acked;
    }

    void setAcked(boolean acked) {
        this.acked = acked;
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public void setMessageStatusCallback(EMCallBack callback) {
        this.statusCallback = callback;
    }

    EMCallBack statusCallback() {
        return statusCallback;
    }
}
