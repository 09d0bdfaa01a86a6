/*
 * Plain holder with a getter and a setter per field; nickname and avatar stay null until set, and
 * toString prints all three fields.
 */
package net.garroria.im.chat;

/**
 * A member of a chat room as the IM server reports it: user id, nickname and avatar address.
 * The native engine fills it in.
 */
public class GMChatroomMemberInfo {
    /**
     * Starts at -1, so a member whose uid was never set reports -1 rather than 0.
     */
    private long uid = -1;
    private String nickname;
    private String avatar;

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    @Override
    public String toString() {
        return "GMChatroomMemberInfo{uid=" + uid + ", nickname='" + nickname + "', avatar='" + avatar + "'}";
    }
}
