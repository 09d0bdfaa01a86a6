/*
 * Defines the SDK's integer error codes, grouped by area in block comments, and a mutable error
 * value that pairs one code with a message. The message is looked up through ErrorUtil.getErrorMsg
 * whenever a code is set, either by the int constructor or by setCode, while setMsg replaces it
 * directly. Instances are what the onError methods of GMCallBack and GMValueCallBack, and
 * GMMessageListener.onMessageChanged, receive.
 */
package net.garroria.im;

import net.garroria.im.util.ErrorUtil;

/**
 * GOOMEIM的错误类型
 */
public class GMError {
    /**
     * Every constant in the class has a distinct value, so errCode() alone identifies the case; 0
     * is also what the no-argument constructor leaves in code.
     */
    public static final int ERROR_OK = 0;               //成功
    /*已定义的错误码*/
    /*基础性错误码*/
    public static final int ERROR_GENERAL = 5;
    /**
     * Blocks are marked only by their comments: the small values 5 to 11 are spread over the
     * basic, network, server and user blocks, so a code's block cannot be told from its numeric
     * range.
     */
    public static final int ERROR_INVALID_PARA = 1;               //参数错误
    public static final int ERROR_INIT_FAILED = 2;              //初始化失败
    public static final int ERROR_PACKAGE_FORMAT = 3;                //无效的包
    public static final int ERROR_INVALID_COMMAND = 4;                 //无效的命令
    public static final int ERROR_NOT_IMPLEMENTED = 9;                       //功能尚未实现


    /*网络相关错误码*/
    public static final int ERROR_NETWORK_UNAVAILABLE = 6;                       //网络不可用
    public static final int ERROR_DATABASE_OPERATION_FAILED = 7;                       //数据库操作失败
    /**
     * Each ERROR_HTTP_ value equals the standard HTTP status code of the same name, so an HTTP
     * status number maps to the constant with that value.
     */
    public static final int ERROR_HTTP_BAD_REQUEST = 400;
    public static final int ERROR_HTTP_UNAUTHORIZED = 401;
    public static final int ERROR_HTTP_PAYMENT_REQUIRED = 402;
    public static final int ERROR_HTTP_FORBIDDEN = 403;
    public static final int ERROR_HTTP_NOT_FOUND = 404;
    public static final int ERROR_HTTP_METHOD_NOT_ALLOWED = 405;
    public static final int ERROR_HTTP_NOT_ACCEPTABLE = 406;
    public static final int ERROR_HTTP_PROXY_AUTHENTICATION_REQUIRED = 407;
    public static final int ERROR_HTTP_REQUEST_TIMEOUT = 408;
    public static final int ERROR_HTTP_CONFLICT = 409;
    public static final int ERROR_HTTP_GONE = 410;
    public static final int ERROR_HTTP_LENGTH_REQUIRED = 411;
    public static final int ERROR_HTTP_PRECONDITION_FAILED = 412;
    public static final int ERROR_HTTP_REQUEST_ENTITY_TOO_LARGE = 413;
    public static final int ERROR_HTTP_REQUEST_URI_TOO_LARGE = 414;
    public static final int ERROR_HTTP_UNSUPPORTED_MEDIA_TYPE = 415;
    public static final int ERROR_HTTP_REQUESTED_RANGE_NOT_SATISFIABLE = 416;
    public static final int ERROR_HTTP_EXPECTATION_FAILED = 417;
    public static final int ERROR_HTTP_INTERNAL_SERVER_ERROR = 500;
    public static final int ERROR_HTTP_NOT_IMPLEMENTED = 501;
    public static final int ERROR_HTTP_BAD_GATEWAY = 502;
    public static final int ERROR_HTTP_SERVICE_UNAVAILABLE = 503;
    public static final int ERROR_HTTP_GATEWAY_TIMEOUT = 504;

    /*服务端通用相关错误码*/
    public static final int ERROR_SERVER_NOT_REACHABLE = 300;                       //服务器不可用
    public static final int ERROR_SERVER_TIMEOUT = 301;                       //服务超时
    public static final int ERROR_SERVER_BUSY = 302;                       //服务器繁忙
    public static final int ERROR_SERVER_UNKNOWN_ERROR = 303;                       //未知错误
    public static final int ERROR_SERVER_GET_DNSCONFIG_FAILED = 304;                       //获取DNS接口失败
    public static final int ERROR_SERVER_SERVING_FORBIDDEN = 305;                       //禁止服务
    public static final int ERROR_SERVER_ROUTE_FAILED = 306;                       //路由错误
    public static final int ERROR_SERVER_SERIALIZE_ERROR = 307;                       //序列化错误
    public static final int ERROR_SERVER_PARSE_ERROR = 308;                       //陌生的包
    public static final int ERROR_SERVER_PACK_ERROR = 309;                       //打包失败
    public static final int ERROR_SERVER_UNPACK_ERROR = 310;                       //解包失败
    public static final int ERROR_PACKAGE_TOO_LONG = 311;                       //包过长
    /**
     * Value 10 lies outside the 300 to 312 range of the rest of this block, so a range test such
     * as 300 <= code && code <= 312 does not match it.
     */
    public static final int ERROR_MSG_TOO_LONG = 10;                       //消息已太长
    public static final int ERROR_INTERNAL_SERVER_ERROR = 312;                       //内部服务错误


    /*用户相关错误码*/
    public static final int ERROR_TICKET = 100;                       //用户的ticket错误
    public static final int ERROR_SECRETKEY = 101;                       //秘钥错误
    public static final int ERROR_USER_IDENTIFY = 102;                       //用户账户相关错误
    public static final int ERROR_SECRETKEY_EXPIRE = 103;                       //秘钥过期
    public static final int ERROR_USER_ALREADY_LOGIN = 200;                       //用户已经登录
    public static final int ERROR_USER_NOT_LOGIN = 201;                       //用户没有登录
    public static final int ERROR_USER_AUTHENTICATION_FAILED = 202;                       //用户认证失败
    public static final int ERROR_USER_ALREADY_EXIST = 203;                       //用户已经存在
    public static final int ERROR_USER_NOT_FOUND = 204;                       //用户不存在
    public static final int ERROR_USER_ILLEGAL_ARGUMENT = 205;                       //用户参数非法
    public static final int ERROR_USER_LOGIN_ANOTHER_DEVICE = 206;                       //用户在另外一台设备登录
    public static final int ERROR_USER_REMOVED = 207;                       //用户已被移除
    public static final int ERROR_USER_REGISTER_FAILED = 208;                       //注册用户失败
    public static final int ERROR_UPDATE_APNS_CONFIGS_FAILED = 209;                       //更新推送配置信息失败
    public static final int ERROR_USER_PERMISSION_DENIED = 210;                       //无权限
    public static final int ERROR_USER_IN_BLACKLIST = 211;                       //在黑名单中
    public static final int ERROR_USER_REQUEST_FREQUENTLY = 212;                       //请求过于频繁
    public static final int ERROR_USER_NOT_BELONGS = 213;                       //不属于
    /**
     * Value 11 lies outside the 200 to 213 range of the other user codes, so a range test on 200s
     * does not match it.
     */
    public static final int ERROR_ALREADY_ADDED = 11;

    /*消息相关错误码*/
    public static final int ERROR_MESSAGE_INVALID = 700;                       //无效的消息ID
    public static final int ERROR_MESSAGE_INCLUDE_ILLEGAL_CONTENT = 701;                       //包含敏感词等非法字符
    public static final int ERROR_MESSAGE_TRAFFIC_LIMIT = 702;                       //被限流
    public static final int ERROR_MESSAGE_ENCRYPTION = 703;                       //加密
    public static final int ERROR_MESSAGE_DUPLICATE = 704;                       //消息重复


    /*群相关错误码*/
    public static final int ERROR_GROUP_INVALID_ID = 800;                       //无效的群ID
    public static final int ERROR_GROUP_ALREADY_JOINED = 801;                       //已经加入该群
    public static final int ERROR_GROUP_NOT_JOINED = 802;                       //还没有加入该群
    public static final int ERROR_GROUP_PERMISSION_DENIED = 803;                       //没有权限
    public static final int ERROR_GROUP_MEMBERS_FULL = 804;                       //群成员满
    public static final int ERROR_GROUP_NOT_EXIST = 805;                       //该群不存在

    /*聊天室相关错误码*/
    public static final int ERROR_CHATROOM_INVALID_ID = 900;                       //无效的聊天室ID
    public static final int ERROR_CHATROOM_ALREADY_JOINED = 901;                       //已经加入该聊天室
    public static final int ERROR_CHATROOM_NOT_JOINED = 902;                       //还没有加入该聊天室
    public static final int ERROR_CHATROOM_PERMISSION_DENIED = 903;                       //没有权限
    public static final int ERROR_CHATROOM_MEMBERS_FULL = 904;                       //聊天室成员满
    public static final int ERROR_CHATROOM_NOT_EXIST = 905;                       //聊天室不存在

    /*好友相关错误码*/
    public static final int ERROR_FRIEND_INVALID_ID = 1100;                       //无效的好友ID
    public static final int ERROR_FRIEND_REFUSE_ALL = 1101;                       //好友拒绝添加任何好友请求
    public static final int ERROR_FRIEND_INVALID_OPERATION = 1102;                       //无效的操作
    public static final int ERROR_FRIEND_GET_FRIEND_RELATION_FAILED = 1103;                       //获取好友关系失败
    public static final int ERROR_FRIEND_INVALID_FRIEND_INFO = 1104;                       //无效的好友信息

    /*Call相关*/
    public static final int ERROR_CALL_INVALID_ID = 1000;
    public static final int ERROR_CALL_BUSY = 1001;
    public static final int ERROR_CALL_REMOTE_OFFLINE = 1002;
    public static final int ERROR_CALL_CONNECT_FAILED = 1003;

    /*文件处理相关*/
    public static final int ERROR_FILE_NOT_FOUND = 600;
    public static final int ERROR_FILE_INVALID = 601;
    public static final int ERROR_FILE_UPLOAD_FAILED = 602;
    public static final int ERROR_FILE_DOWNLOAD_FAILED = 603;


    /*错误码和错误信息*/
    private int code;
    /**
     * msg is kept in step with code only by the int constructor and setCode; setMsg changes it
     * alone, and a later setCode overwrites any text set that way.
     */
    private String msg;

    /**
     * Leaves code at 0, equal to ERROR_OK, and msg null, so errMsg() returns null until setCode or
     * setMsg is called.
     */
    public GMError() {
    }

    /**
     * Looks the message up at construction, e.g. new GMError(ERROR_USER_NOT_LOGIN) stores code 201
     * and whatever ErrorUtil.getErrorMsg(201) returns.
     */
    public GMError(int errcode) {
        code = errcode;
        msg = ErrorUtil.getErrorMsg(errcode);
    }

    public int errCode() {
        return this.code;
    }

    /**
     * Replaces both fields, so when a custom message is wanted call setMsg after setCode; the
     * other order loses the custom text.
     */
    public void setCode(int code) {
        this.code = code;
        this.msg = ErrorUtil.getErrorMsg(code);
    }

    public String errMsg() {
        return this.msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    @Override
    public String toString() {
        // A null msg is concatenated as the text null, e.g. GMError{code=0, msg='null'} for an
        // instance from the no-argument constructor.
        return "GMError{" +
                "code=" + code +
                ", msg='" + msg + '\'' +
                '}';
    }
}
