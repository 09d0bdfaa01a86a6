/*
 * Holds the integer-coded enums the chat layer shares for connection state, conversation kind and
 * paging direction, message send status, direction, body type and download status, chatroom exit
 * reasons, member permissions, GPS precision, chatroom mode, log level and push switches, plus two
 * string keys. Each enum stores a fixed int given to its private constructor and returns it from
 * getValue. Nothing here maps an int back to a constant. Because the codes are explicit, several
 * enums do not start at 0 and their codes differ from ordinal().
 */
package net.garroria.im.chat;

public class GMConstant {
    public enum ConnectionState {
        CONNECTED(0), // 连接状态已连接
        DISCONNECTED(1); // 连接状态断开连接

        /**
         * Code set once by the constructor and never changed; it does not depend on ordinal(), so
         * reordering constants leaves getValue results as they are.
         */
        private int value;

        private ConnectionState(int val) {
            value = val;
        }

        public int getValue() {
            return value;
        }
    }

    public enum ConversationType {
        CHAT(0), // 聊天
        GROUP(1), // 群聊
        CHATROOM(2), // 聊天室
        CLASSICROOM(3), // 经典聊天室
        /**
         * Code 4, while the matching ChatroomMode constant CAROLVOICE uses 3 (and CLASSICROOM is 3
         * against CLASSIC 2), so conversation type codes and chatroom mode codes cannot be used in
         * place of each other.
         */
        CAROLVOICEROOM(4);

        private int value;

        private ConversationType(int val) {
            value = val;
        }

        public int getValue() {
            return value;
        }
    }

    public enum ConversationDirection {
        UP(0), // 向上
        DOWN(1); // 向下

        private int value;

        private ConversationDirection(int val) {
            value = val;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Codes rise in send order, from 0 for waiting through 1 for in progress to 2 or 3 for the
     * final outcome.
     */
    public enum MsgStatus {
        PENDING(0), // 等待发送
        DELIVERING(1), // 正在发送
        SUCCESSED(2), // 发送成功
        FAILED(3); // 发送失败

        private int value;

        private MsgStatus(int val) {
            value = val;
        }

        public int getValue() {
            return value;
        }
    }

    public enum MsgDirection {
        SEND(0), // 发送
        RECEIVE(1); // 接收

        private int value;

        private MsgDirection(int val) {
            value = val;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Codes start at 1, so no body type has code 0 and each getValue is one more than its
     * ordinal().
     */
    public enum MsgBodyType {
        TEXT(1), // 文本
        IMAGE(2), // 图片
        VIDEO(3), // 视频
        LOCATION(4), // 位置
        VOICE(5), // 语音
        FILE(6), // 文件
        CUSTOM(7), // 自定义
        CMD(8);

        private int value;

        private MsgBodyType(int val) {
            value = val;
        }

        public int getValue() {
            return value;
        }
    }

    public enum MsgDownloadStatus {
        DOWNLOADING(0), // 下载中
        SUCCESSED(1), // 下载成功
        FAILED(2), // 下载失败
        /**
         * Waiting has the highest code here, so comparing download codes numerically does not
         * follow download order.
         */
        PENDING(3); // 等待下载

        private int value;

        private MsgDownloadStatus(int val) {
            value = val;
        }

        public int getValue() {
            return value;
        }
    }

    public static final String IM_PUSH_MSG = "im_push_msg";
    public static final String ACTION_IM_ON_PUSH_NOTIFY = "com.quavivio.app.ON_PUSH_NOTIFICATION";

    public enum LeaveChatroomReason {
        KICKED(0), // 被踢出聊天室
        DESTROYED(1); // 聊天室已被销毁

        private int value;

        private LeaveChatroomReason(int val) {
            value = val;
        }

        public int getValue() {
            return value;
        }
    }

    public enum PermissionType {
        NONE(0), // 没有权限
        MEMBER(1), // 成员
        ADMIN(2), // 管理员
        OWNER(3); // 群主

        private int value;

        private PermissionType(int val) {
            value = val;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * GPS精度
     */
    public enum GPSPrecisionType {
        /**
         * A lower code means higher precision: HIGH is 1 and LOW is 3.
         */
        HIGH(1), MEDIUM(2), LOW(3);

        private int value;

        private GPSPrecisionType(int val) {
            value = val;
        }

        public int getValue() {
            return value;
        }
    }

    public enum ChatroomMode {
        /**
         * NONE is 0, so a mode code of 0 means no chatroom mode.
         */
        NONE(0), NORMAL(1), CLASSIC(2), CAROLVOICE(3);

        private int value;

        private ChatroomMode(int val) {
            value = val;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * 调试用，打印日志等级
     */
    public enum IMLogLevel {
        /**
         * ALL and VERBOSE share 0, so getValue cannot tell them apart; severity rises with the
         * code up to FATAL at 5, and NONE at 6 sits above every level.
         */
        ALL(0), VERBOSE(0), DEBUG(1), INFO(2), WARN(3), ERROR(4), FATAL(5),
        NONE(6);

        private int value;

        private IMLogLevel(int val) {
            value = val;
        }

        public int getValue() {
            return value;
        }
    }

    public enum PushSwitch {
        /**
         * Codes start at 500 rather than 0, so they cannot serve as array indices or be compared
         * with ordinal().
         */
        ALL(500), IM(501), COMMUNITY(502);

        private int value;

        private PushSwitch(int val) {
            value = val;
        }

        public int getValue() {
            return value;
        }

    }
}
