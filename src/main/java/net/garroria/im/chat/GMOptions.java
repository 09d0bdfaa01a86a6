/*
 * Holds the chat client's settings as plain mutable fields, each with a getter and a setter that
 * store the value without any check, plus an attached ChatConfig. Defaults differ per flag:
 * transport encryption, deleting messages on leaving a group or chatroom, and auto-accepting group
 * invitations start true; the other flags start false, and logLevel starts at 0. toString joins
 * every field into one line for logging.
 */
package net.garroria.im.chat;

public class GMOptions {
    /**
     * Stays null until setConfig is called. toString prints it through string concatenation, so an
     * unset config shows as the text null.
     */
    private ChatConfig config = null;
    /**
     * 是否将输出SDK日志输出到控制台(logcat)
     */
    private boolean enableConsoleLog = false;
    /**
     * 日志级别
     */
    private int logLevel = 0;
    /**
     * 是否使用传输加密
     */
    private boolean useEncypt = true;
    /**
     * 是否自动登录
     */
    private boolean isAutoLogin = false;
    /**
     * 用户退出群时是否删除对应该群的消息
     */
    private boolean isDeleteMessagesWhenExitGroup = true;
    /**
     * 用户退出聊天室时是否删除对应该聊天室的消息
     */
    private boolean isDeleteMessagesWhenExitChatroom = true;
    /**
     * 是否允许聊天室创建者退出
     */
    private boolean isChatroomOwnerLeaveAllowed = false;
    /**
     * 是否自动同意进群邀请
     */
    private boolean isAutoAcceptGroupInvitation = true;
    /**
     * 是否自动同意好友邀请
     */
    private boolean isAutoAcceptFriendInvitation = false;
    /**
     * 是否启用消息送达
     */
    private boolean enableDeliveryAck = false;
    /**
     * 是否根据Server Time排序消息
     */
    private boolean sortMessageByServerTime = false;
    /**
     * 是否启用测试环境
     */
    private boolean enableTestEnv = false;
    /**
     * 发送的消息是否要求接收方发送接收回执（已读状态）
     */
    private boolean requireReadAck = false;

    /**
     * Package-private, so only code in net.garroria.im.chat can attach the config.
     */
    void setConfig(ChatConfig config) {
        this.config = config;
    }

    public boolean isEnableConsoleLog() {
        return enableConsoleLog;
    }

    /**
     * 设置是否将输出SDK日志输出到系统类库(logcat), 默认不输出。
     *
     * @param enableConsoleLog true表示输出。
     */
    public void setEnableConsoleLog(boolean enableConsoleLog) {
        this.enableConsoleLog = enableConsoleLog;
    }

    public int getLogLevel() {
        return logLevel;
    }

    /**
     * Any int, including negatives, is stored as given. No range is checked here.
     */
    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    public boolean isUseEncypt() {
        return useEncypt;
    }

    /**
     * Passing false switches off transport encryption, which is on by default.
     */
    public void setUseEncypt(boolean useEncypt) {
        this.useEncypt = useEncypt;
    }

    public boolean isAutoLogin() {
        return isAutoLogin;
    }

    public void setAutoLogin(boolean autoLogin) {
        isAutoLogin = autoLogin;
    }

    public boolean isDeleteMessagesWhenExitGroup() {
        return isDeleteMessagesWhenExitGroup;
    }

    /**
     * Defaults to true, so a left group's messages are deleted unless a caller passes false.
     */
    public void setDeleteMessagesWhenExitGroup(boolean deleteMessagesWhenExitGroup) {
        isDeleteMessagesWhenExitGroup = deleteMessagesWhenExitGroup;
    }

    public boolean isDeleteMessagesWhenExitChatroom() {
        return isDeleteMessagesWhenExitChatroom;
    }

    /**
     * Defaults to true, like the group setting, so chatroom messages are deleted on exit unless
     * this is set to false.
     */
    public void setDeleteMessagesWhenExitChatroom(boolean deleteMessagesWhenExitChatroom) {
        isDeleteMessagesWhenExitChatroom = deleteMessagesWhenExitChatroom;
    }

    public boolean isChatroomOwnerLeaveAllowed() {
        return isChatroomOwnerLeaveAllowed;
    }

    /**
     * Defaults to false, so a chatroom owner may not leave unless this is set to true.
     */
    public void setChatroomOwnerLeaveAllowed(boolean chatroomOwnerLeaveAllowed) {
        isChatroomOwnerLeaveAllowed = chatroomOwnerLeaveAllowed;
    }

    public boolean isAutoAcceptGroupInvitation() {
        return isAutoAcceptGroupInvitation;
    }

    /**
     * 设置是否自动同意进群邀请, 默认自动同意
     *
     * @param autoAcceptGroupInvitation true自动同意, false手动同意
     */
    public void setAutoAcceptGroupInvitation(boolean autoAcceptGroupInvitation) {
        isAutoAcceptGroupInvitation = autoAcceptGroupInvitation;
    }

    public boolean isAutoAcceptFriendInvitation() {
        return isAutoAcceptFriendInvitation;
    }

    /**
     * Unlike group invitations, friend invitations default to manual acceptance (false).
     */
    public void setAutoAcceptFriendInvitation(boolean autoAcceptFriendInvitation) {
        isAutoAcceptFriendInvitation = autoAcceptFriendInvitation;
    }

    public boolean isEnableDeliveryAck() {
        return enableDeliveryAck;
    }

    /**
     * Delivery acknowledgements are off by default. This only stores the choice for whatever reads
     * isEnableDeliveryAck.
     */
    public void setEnableDeliveryAck(boolean enableDeliveryAck) {
        this.enableDeliveryAck = enableDeliveryAck;
    }

    public boolean isSortMessageByServerTime() {
        return sortMessageByServerTime;
    }

    /**
     * False by default. The flag is only stored here and read back through
     * isSortMessageByServerTime.
     */
    public void setSortMessageByServerTime(boolean sortMessageByServerTime) {
        this.sortMessageByServerTime = sortMessageByServerTime;
    }

    public boolean isEnableTestEnv() {
        return enableTestEnv;
    }

    public void setEnableTestEnv(boolean enableTestEnv) {
        this.enableTestEnv = enableTestEnv;
    }

    public boolean isRequireReadAck() {
        return requireReadAck;
    }

    public void setRequireReadAck(boolean requireReadAck) {
        this.requireReadAck = requireReadAck;
    }

    @Override
    public String toString() {
        // Lists the fields in declaration order. Booleans and logLevel print as true, false or a
        // number, and config prints through its own toString or as null.
        return "GMOptions{" +
                "config=" + config +
                ", enableConsoleLog=" + enableConsoleLog +
                ", logLevel=" + logLevel +
                ", useEncypt=" + useEncypt +
                ", isAutoLogin=" + isAutoLogin +
                ", isDeleteMessagesWhenExitGroup=" + isDeleteMessagesWhenExitGroup +
                ", isDeleteMessagesWhenExitChatroom=" + isDeleteMessagesWhenExitChatroom +
                ", isChatroomOwnerLeaveAllowed=" + isChatroomOwnerLeaveAllowed +
                ", isAutoAcceptGroupInvitation=" + isAutoAcceptGroupInvitation +
                ", isAutoAcceptFriendInvitation=" + isAutoAcceptFriendInvitation +
                ", enableDeliveryAck=" + enableDeliveryAck +
                ", sortMessageByServerTime=" + sortMessageByServerTime +
                ", enableTestEnv=" + enableTestEnv +
                ", requireReadAck=" + requireReadAck +
                '}';
    }
}
