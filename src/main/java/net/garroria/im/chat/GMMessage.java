/*
 * Represents one chat message (ids, sender and recipient, times, delivery and read flags, and a
 * typed body) and carries it across Android process boundaries through Parcel. Static factories
 * build outgoing messages from text or a file path, taking the id from the native createMsgId and
 * the sender from self(), and return null when the input is rejected. Enum-valued properties are
 * stored as int codes and mapped back to enums in the getters, with a fallback for unknown codes.
 * Times are kept in seconds and returned in milliseconds.
 */
package net.garroria.im.chat;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

import net.garroria.im.GMCallBack;
import net.garroria.im.util.GMLog;

public class GMMessage implements Parcelable, Cloneable {
    private static final String TAG = GMMessage.class.getSimpleName();

    /**
     * Required by Parcelable; createFromParcel hands off to the private Parcel constructor, so
     * that constructor and writeToParcel must keep the same field order.
     */
    public static final Creator<GMMessage> CREATOR = new Creator<GMMessage>() {
        @Override
        public GMMessage createFromParcel(Parcel source) {
            return new GMMessage(source);
        }

        @Override
        public GMMessage[] newArray(int size) {
            return new GMMessage[size];
        }
    };

    /**
     * Not written to the Parcel, so a message rebuilt through CREATOR has no callback.
     */
    private GMCallBack statusCallback;
    private long msgId;
    private long svrMsgId;
    /**
     * direction, chatType, status and bodyType hold the int codes returned by the matching
     * GMConstant enums' getValue, stored through the enum setters.
     */
    private int direction;
    private long from;
    private long to;
    /**
     * timestamp and localtime are stored in seconds; their getters scale them to milliseconds.
     */
    private long timestamp;
    private long localtime;

    private int status;
    private boolean isReadAcked;
    private boolean isDeliverAcked;
    private boolean isRead;

    private int bodyType;
    private String body;
    private String ext;
    private int chatType;
    private GMMessageBody msgBody;

    public GMMessage() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding or reordering a field in
     * one method but not the other shifts every later read.
     */
    private GMMessage(Parcel parcel) {
        msgId = parcel.readLong();
        svrMsgId = parcel.readLong();
        direction = parcel.readInt();
        from = parcel.readLong();
        to = parcel.readLong();
        timestamp = parcel.readLong();
        localtime = parcel.readLong();
        chatType = parcel.readInt();

        status = parcel.readInt();
        isReadAcked = (parcel.readInt() == 1);
        isDeliverAcked = parcel.readInt() == 1;
        isRead = parcel.readInt() == 1;

        bodyType = parcel.readInt();
        body = parcel.readString();
        ext = parcel.readString();
        // Picks the class loader from bodyType, which has already been read; getBodyType maps any
        // unknown code to CMD, so one parcelable is always read here.
        switch (getBodyType()) {
            case TEXT:
                msgBody = parcel.readParcelable(GMTextMessageBody.class.getClassLoader());
                break;
            case IMAGE:
                msgBody = parcel.readParcelable(GMImageMessageBody.class.getClassLoader());
                break;
            case VIDEO:
                msgBody = parcel.readParcelable(GMVideoMessageBody.class.getClassLoader());
                break;
            case LOCATION:
                msgBody = parcel.readParcelable(GMLocationMessageBody.class.getClassLoader());
                break;
            case VOICE:
                msgBody = parcel.readParcelable(GMVoiceMessageBody.class.getClassLoader());
                break;
            case FILE:
                msgBody = parcel.readParcelable(GMFileMessageBody.class.getClassLoader());
                break;
            case CUSTOM:
                msgBody = parcel.readParcelable(GMCustomMessageBody.class.getClassLoader());
                break;
            case CMD:
                msgBody = parcel.readParcelable(GMCmdMessageBody.class.getClassLoader());
                break;
        }
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the flags are 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(msgId);
        dest.writeLong(svrMsgId);
        dest.writeInt(direction);
        dest.writeLong(from);
        dest.writeLong(to);
        dest.writeLong(timestamp);
        dest.writeLong(localtime);
        dest.writeInt(chatType);

        dest.writeInt(status);
        dest.writeInt(isReadAcked ? 1 : 0);
        dest.writeInt(isDeliverAcked ? 1 : 0);
        dest.writeInt(isRead ? 1 : 0);

        dest.writeInt(bodyType);
        dest.writeString(body);
        dest.writeString(ext);
        // msgBody may be null; writeParcelable records the null and readParcelable gives it back
        // as null.
        dest.writeParcelable(msgBody, flags);
    }


    /**
     * Builds an outgoing one-to-one message: one native id fills both msgId and svrMsgId, the
     * sender is self(), chatType is CHAT and both times are the current second. No body is
     * attached; the typed factories add one.
     */
    static public GMMessage createSendMessage(long gid, GMConstant.MsgBodyType type) {
        GMMessage message = new GMMessage();
        // Integer division drops the milliseconds, e.g. 5432 ms becomes 5, which getTimestamp
        // later returns as 5000.
        long now = System.currentTimeMillis()/1000;
        final long msgId = GMMessage.createMsgId();
        message.setMsgId(msgId);
        message.setSvrMsgId(msgId);
        message.setFrom(self());
        message.setTo(gid);
        message.setDirection(GMConstant.MsgDirection.SEND);
        message.setChatType(GMConstant.ConversationType.CHAT);
        message.setBodyType(type);
        message.setLocaltime(now);
        message.setTimestamp(now);
        return message;
    }

    /**
     * Mirror of createSendMessage for incoming messages, with self() as the recipient. chatType is
     * not set, so it stays 0 and getChatType reports the enum whose code is 0, or CHAT if none has
     * it.
     */
    static public GMMessage createReceiveMessage(long from, GMConstant.MsgBodyType type) {
        GMMessage message = new GMMessage();
        long now = System.currentTimeMillis()/1000;
        final long msgId = GMMessage.createMsgId();
        message.setMsgId(msgId);
        message.setSvrMsgId(msgId);
        message.setFrom(from);
        message.setTo(GMMessage.self());
        message.setDirection(GMConstant.MsgDirection.RECEIVE);
        message.setBodyType(type);
        message.setLocaltime(now);
        message.setTimestamp(now);
        return message;
    }

    /**
     * content must be non-null because length() is called on it; an empty string is logged and
     * null is returned, so callers must check the result.
     */
    static public GMMessage createTxtSendMessage(String content, long to) {
        long self_uid = GMClient.getInstance().getCurrentUserId();
        if (self_uid == -1) {
            self_uid = GMSessionManager.getInstance().getLastLoginUid();
        }
        GMMessage message = null;
        if (content.length() > 0) {
            message = GMMessage.createSendMessage(to, GMConstant.MsgBodyType.TEXT);
            message.setMsgBody(new GMTextMessageBody(content));
        } else {
            GMLog.e("msg", "text content size must be greater than 0");
        }
        return message;
    }

    /**
     * Returns null when nothing exists at imgPath; existence is checked only at this point.
     */
    static public GMMessage createImageSendMessage(String imgPath, long to) {
        GMMessage message = null;
        File imgFile = new File(imgPath);
        if (!imgFile.exists()) {
            GMLog.e("msg", "image file does not exsit");
        } else {
            message = GMMessage.createSendMessage(to, GMConstant.MsgBodyType.IMAGE);
            message.setMsgBody(new GMImageMessageBody(imgFile));
        }
        return message;
    }

    /**
     * voiceDuration goes to the body unchecked; a missing file yields null.
     */
    static public GMMessage createVoiceSendMessage(String voicePath, int voiceDuration, long to) {
        GMMessage message = null;
        File voiceFile = new File(voicePath);
        if (!voiceFile.exists()) {
            GMLog.e("msg", "voice file does not exsit");
        } else {
            message = GMMessage.createSendMessage(to, GMConstant.MsgBodyType.VOICE);
            message.setMsgBody(new GMVoiceMessageBody(voiceFile, voiceDuration));
        }
        return message;
    }

    /**
     * Only the video file is checked for existence; thumbnailPath is passed on as given, and the
     * body also gets the video's size in bytes from File.length.
     */
    static public GMMessage createVideoSendMessage(String videoPath, String thumbnailPath, int videoLength, long to) {
        GMMessage message = null;
        File videoFile = new File(videoPath);
        if (!videoFile.exists()) {
            GMLog.e("msg", "video file does not exist");
        } else {
            message = GMMessage.createSendMessage(to, GMConstant.MsgBodyType.VIDEO);
            GMVideoMessageBody videoMsgBody = new GMVideoMessageBody(videoPath, thumbnailPath, videoLength, videoFile.length());
            message.setMsgBody(videoMsgBody);
        }
        return message;
    }

    /**
     * Never returns null; the coordinates and address go into the body without range or null
     * checks.
     */
    static public GMMessage createLocationSendMessage(double latitude, double longitude, String locationAddress, long to) {
        GMMessage message = GMMessage.createSendMessage(to, GMConstant.MsgBodyType.LOCATION);
        GMLocationMessageBody body = new GMLocationMessageBody(locationAddress, latitude, longitude);
        message.setMsgBody(body);
        return message;
    }

    /**
     * Returns null if nothing exists at filePath; exists() is also true for a directory, which
     * passes this check.
     */
    static public GMMessage createFileSendMessage(String filePath, long to) {
        GMMessage message = null;
        File file = new File(filePath);
        if (!file.exists()) {
            GMLog.e("msg", "file does not exist");
        } else {
            message = GMMessage.createSendMessage(to, GMConstant.MsgBodyType.FILE);
            GMFileMessageBody body = new GMFileMessageBody(file);
            message.setMsgBody(body);
        }
        return message;
    }

    /**
     * Same empty-content rule and null result as createTxtSendMessage, but the body is a
     * GMCustomMessageBody.
     */
    static public GMMessage createCustomSendMessage(String content, long to) {
        long self_uid = GMClient.getInstance().getCurrentUserId();
        if (self_uid == -1) {
            self_uid = GMSessionManager.getInstance().getLastLoginUid();
        }
        GMMessage message = null;
        if (content.length() > 0) {
            message = GMMessage.createSendMessage(to, GMConstant.MsgBodyType.CUSTOM);
            message.setMsgBody(new GMCustomMessageBody(content));
        } else {
            GMLog.e("msg", "text content size must be greater than 0");
        }
        return message;
    }

    /**
     * Same empty-content rule and null result as createTxtSendMessage, with a GMCmdMessageBody.
     */
    static public GMMessage createCmdSendMessage(String content, long to) {
        long self_uid = GMClient.getInstance().getCurrentUserId();
        if (self_uid == -1) {
            self_uid = GMSessionManager.getInstance().getLastLoginUid();
        }
        GMMessage message = null;
        if (content.length() > 0) {
            message = GMMessage.createSendMessage(to, GMConstant.MsgBodyType.CMD);
            message.setMsgBody(new GMCmdMessageBody(content));
        } else {
            GMLog.e("msg", "text content size must be greater than 0");
        }
        return message;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     * Implemented in native code; its result serves as both the local and the server id of each
     * new message.
     */
    static native long createMsgId();

    /**
     * Resolves the current user's id. In anonymous mode it uses the anonymous member info's uid;
     * otherwise it uses the current user id and falls back to the last login uid when that is -1.
     * The result stays -1 when neither source has an id, e.g. in anonymous mode with null info.
     */
    static long self() {
        long uid = -1;
        if (GMClient.getInstance().isAnoymous()) {
            GMChatroomMemberInfo info = GMClient.getInstance().getAnoymousUserInfo();
            if (info != null) {
                uid = info.getUid();
            }
        } else {
            uid = GMClient.getInstance().getCurrentUserId();
            if (uid == -1) {
                uid = GMSessionManager.getInstance().getLastLoginUid();
            }
        }
        return uid;
    }

    public long getMsgId() {
        return msgId;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    public long getSvrMsgId() {
        return svrMsgId;
    }

    public void setSvrMsgId(long svrMsgId) {
        this.svrMsgId = svrMsgId;
    }

    /**
     * Any code other than SEND's is reported as RECEIVE.
     */
    public GMConstant.MsgDirection getDirection() {
        return direction == GMConstant.MsgDirection.SEND.getValue() ? GMConstant.MsgDirection.SEND : GMConstant.MsgDirection.RECEIVE;
    }

    public void setDirection(GMConstant.MsgDirection direction) {
        this.direction = direction.getValue();
    }

    public long getFrom() {
        return from;
    }

    public void setFrom(long from) {
        this.from = from;
    }

    public long getTo() {
        return to;
    }

    public void setTo(long to) {
        this.to = to;
    }

    /**
     * Returns milliseconds: a stored 1700 comes back as 1700000.
     */
    public long getTimestamp() {
        final long PRECISION = 1000;
        return timestamp * PRECISION;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Same seconds-to-milliseconds scaling as getTimestamp.
     */
    public long getLocaltime() {
        final long PRECISION = 1000;
        return localtime * PRECISION;
    }

    public void setLocaltime(long localtime) {
        this.localtime = localtime;
    }

    /**
     * Unknown codes fall back to CHAT instead of failing.
     */
    public GMConstant.ConversationType getChatType() {
        if (chatType == GMConstant.ConversationType.CHAT.getValue()) {
            return GMConstant.ConversationType.CHAT;
        } else if (chatType == GMConstant.ConversationType.GROUP.getValue()) {
            return GMConstant.ConversationType.GROUP;
        } else if (chatType == GMConstant.ConversationType.CHATROOM.getValue()) {
            return GMConstant.ConversationType.CHATROOM;
        } else if (chatType == GMConstant.ConversationType.CLASSICROOM.getValue()) {
            return GMConstant.ConversationType.CLASSICROOM;
        } else if (chatType == GMConstant.ConversationType.CAROLVOICEROOM.getValue()) {
            return GMConstant.ConversationType.CAROLVOICEROOM;
        } else {
            return GMConstant.ConversationType.CHAT;
        }
    }

    public void setChatType(GMConstant.ConversationType chatType) {
        this.chatType = chatType.getValue();
    }

    /**
     * Any code other than those of PENDING, DELIVERING and SUCCESSED maps to FAILED.
     */
    public GMConstant.MsgStatus getStatus() {
        return status == GMConstant.MsgStatus.PENDING.getValue() ?
                GMConstant.MsgStatus.PENDING : status == GMConstant.MsgStatus.DELIVERING.getValue() ?
                GMConstant.MsgStatus.DELIVERING : status == GMConstant.MsgStatus.SUCCESSED.getValue() ?
                GMConstant.MsgStatus.SUCCESSED : GMConstant.MsgStatus.FAILED;
    }

    public void setStatus(GMConstant.MsgStatus status) {
        this.status = status.getValue();
    }

    public boolean isReadAcked() {
        return isReadAcked;
    }

    public void setReadAcked(boolean readAcked) {
        isReadAcked = readAcked;
    }

    public boolean isDeliverAcked() {
        return isDeliverAcked;
    }

    public void setDeliverAcked(boolean deliverAcked) {
        isDeliverAcked = deliverAcked;
    }

    public boolean isRead() {
        return isRead;
    }

    public void setRead(boolean read) {
        isRead = read;
    }

    /**
     * Any code that matches none of the first seven types yields CMD, never null; the Parcel
     * constructor's switch depends on this.
     */
    public GMConstant.MsgBodyType getBodyType() {
        return bodyType == GMConstant.MsgBodyType.TEXT.getValue() ?
                GMConstant.MsgBodyType.TEXT : bodyType == GMConstant.MsgBodyType.IMAGE.getValue() ?
                GMConstant.MsgBodyType.IMAGE: bodyType == GMConstant.MsgBodyType.VIDEO.getValue() ?
                GMConstant.MsgBodyType.VIDEO: bodyType == GMConstant.MsgBodyType.LOCATION.getValue() ?
                GMConstant.MsgBodyType.LOCATION: bodyType == GMConstant.MsgBodyType.VOICE.getValue() ?
                GMConstant.MsgBodyType.VOICE: bodyType == GMConstant.MsgBodyType.FILE.getValue() ?
                GMConstant.MsgBodyType.FILE: bodyType == GMConstant.MsgBodyType.CUSTOM.getValue() ?
                GMConstant.MsgBodyType.CUSTOM : GMConstant.MsgBodyType.CMD;
    }

    public void setBodyType(GMConstant.MsgBodyType bodyType) {
        this.bodyType = bodyType.getValue();
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    /**
     * Decodes the bytes with the platform default charset.
     */
    public void setBody(byte[] body) {
        this.body = new String(body);
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    /**
     * Same default-charset decoding as setBody(byte[]).
     */
    public void setExt(byte[] ext) {
        this.ext = new String(ext);
    }

    public GMMessageBody getMsgBody() {
        return msgBody;
    }

    public void setMsgBody(GMMessageBody msgBody) {
        this.msgBody = msgBody;
    }

    public GMCallBack getStatusCallback() {
        return statusCallback;
    }

    public void setStatusCallback(GMCallBack statusCallback) {
        this.statusCallback = statusCallback;
    }

    /**
     * For CHAT the id joins the two user ids as self#peer in both directions. With self 7 and peer
     * 9, a sent message (from 7, to 9) and a received one (from 9, to 7) both give "7#9". Other
     * chat types use the to id alone. A direction code that is neither SEND's nor RECEIVE's gives
     * an empty string.
     */
    public String getConversationId() {
        String conversationId = "";
        if (chatType == GMConstant.ConversationType.CHAT.getValue()) {
            if (direction == GMConstant.MsgDirection.SEND.getValue()) {
                conversationId = from + "#" + to;
            } else if (direction == GMConstant.MsgDirection.RECEIVE.getValue()) {
                conversationId = to + "#" + from;
            }
        } else {
            conversationId = to + "";
        }
        return conversationId;
    }

    /**
     * True only for the body types FILE, IMAGE, VIDEO and VOICE.
     */
    public boolean hasData() {
        return bodyType == GMConstant.MsgBodyType.FILE.getValue() ||
                bodyType == GMConstant.MsgBodyType.IMAGE.getValue() ||
                bodyType == GMConstant.MsgBodyType.VIDEO.getValue() ||
                bodyType == GMConstant.MsgBodyType.VOICE.getValue();
    }

    /**
     * Casts msgBody to GMFileMessageBody, so it throws ClassCastException for other body classes
     * and NullPointerException when no body is set.
     */
    public void fillData() {
        ((GMFileMessageBody) msgBody).fillData();
    }

    @Override
    public String toString() {
        return "GMMessage{" +
                "msgId=" + msgId +
                ", svrMsgId=" + svrMsgId +
                ", direction=" + direction +
                ", from=" + from +
                ", to=" + to +
                ", timestamp=" + timestamp +
                ", localtime=" + localtime +
                ", chatType=" + chatType +
                ", status=" + status +
                ", isReadAcked=" + isReadAcked +
                ", isDeliverAcked=" + isDeliverAcked +
                ", isRead=" + isRead +
                ", bodyType=" + bodyType +
                ", body='" + body + '\'' +
                ", ext='" + ext + '\'' +
                ", msgBody=" + msgBody +
                ", statusCallback=" + statusCallback +
                '}';
    }
}
