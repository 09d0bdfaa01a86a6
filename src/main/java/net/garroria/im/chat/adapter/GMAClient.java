/*
 * Java front for a native chat client. The private constructor runs nativeInit, so instances come
 * only from create, which then builds the chat, chat room, call, group and contact managers and
 * hands them out through getters. Login, logout, GPS, push-notification switches and
 * anonymous-user queries each forward to a matching native method and return its result unchanged.
 * uninit calls the native teardown and returns its int.
 */
package net.garroria.im.chat.adapter;

import net.garroria.im.chat.GMChatroomMemberInfo;
import net.garroria.im.chat.GMTaskResult;
import net.garroria.im.util.GMLog;

public class GMAClient {

    private static final String TAG=GMAClient.class.getSimpleName();

    /* 聊天消息管理对象 */
    private GMAChatManager chatManager = null;

    /* 聊天房会话管理器 */
    private GMAChatRoomManager chatRoomManager = null;

    /* 通话消息管理对象 */
    private GMACallManager callManager = null;

    /* 群组管理对象 */
    private GMAGroupManager groupManager = null;

    /* 联系人管理对象 */
    private GMAContactManager contactManager = null;

    /**
     * Private so that create is the only way to obtain a client; native initialization happens
     * before any manager is constructed.
     */
    private GMAClient()
    {
        nativeInit();
    }

    /**
     * Returns the native teardown result directly; it pairs with the nativeInit called in the
     * constructor.
     */
    public int uninit(){ return nativeUinit(); }

    public static GMAClient create(GMAChatConfig config)
    {
        GMLog.i(TAG, "create");
        GMAClient  client = new GMAClient();

        // On a freshly constructed client every manager field is still null, so each of these
        // checks passes and all five managers are created.
        if (client.getChatManager() == null)
        {
            client.chatManager = new GMAChatManager();
        }

        if(client.getChatRoomManager() == null){
            client.chatRoomManager = new GMAChatRoomManager();
        }

        if(client.getCallManager() == null){
            client.callManager = new GMACallManager();
            // The call manager's nativeHandler is set from its own gmHashCode() right after
            // construction. The group manager gets the same step below; the chat room, chat and
            // contact managers do not.
            client.getCallManager().nativeHandler = client.getCallManager().gmHashCode();
        }

        if(client.getGroupManager() == null){
            client.groupManager = new GMAGroupManager();
            client.getGroupManager().nativeHandler = client.getGroupManager().gmHashCode();
        }

        if(client.getContactManager() == null){
            client.contactManager = new GMAContactManager();
        }
        return client;
    }

    /* 登录相关 */
    native boolean nativeHasLogin();
    public boolean hasLogin()
    {
        return nativeHasLogin();
    }

    native int nativeLogin(long userId, String password);
    public int login(long userId, String password)
    {
        return nativeLogin(userId, password);
    }

    native int nativeLoginAnoymous();
    public int loginAnoymous()
    {
        return nativeLoginAnoymous();
    }

    native int nativeLogout(boolean forceLogout);
    /**
     * The clearcache flag is passed on as the native forceLogout argument.
     */
    public int logout(boolean clearcache)
    {
        return nativeLogout(clearcache);
    }

    public GMAChatManager getChatManager()
    {
        return chatManager;
    }

    public GMAChatRoomManager getChatRoomManager()
    {
        return chatRoomManager;
    }

    public  GMACallManager getCallManager()
    {
        return callManager;
    }

    public  GMAGroupManager getGroupManager()
    {
        return groupManager;
    }

    public GMAContactManager getContactManager()
    {
        return contactManager;
    }

    /**
     * 更新GPS值
     * @param type
     * @param altitude
     * @param longitude
     */
    native GMTaskResult nativeUpdateGPSInfo(int type, double altitude, double longitude);
    /**
     * type, altitude and longitude reach native code unchanged, and the GMTaskResult it builds is
     * returned.
     */
    public GMTaskResult updateGPSInfo(int type, double altitude, double longitude)
    {
        return nativeUpdateGPSInfo(type, altitude, longitude);
    }

    /* 设置获取推送通知开关 */
    native GMTaskResult nativeGetPushNotificationSwitchFromServer(int type);
    public GMTaskResult getPushNotificationSwitchFromServer(int type)
    {
        return nativeGetPushNotificationSwitchFromServer(type);
    }

    native GMTaskResult nativeSetPushNotificationSwitchToServer(int type, boolean enabled);
    public GMTaskResult setPushNotificationSwitchToServer(int type, boolean enabled)
    {
        return nativeSetPushNotificationSwitchToServer(type, enabled);
    }

    native boolean nativeGetPushNotificationSwitch(int type);
    /**
     * Unlike the two server calls above, which return a GMTaskResult, this returns a plain boolean
     * from native code.
     */
    public boolean getPushNotificationSwitch(int type)
    {
        return nativeGetPushNotificationSwitch(type);
    }

    native void nativeInit();

    native int nativeUinit();

    /* 游客登录相关 */
    native boolean nativeIsAnoymous();
    /**
     * Reports the native anonymous-login state, the counterpart of loginAnoymous.
     */
    public boolean isAnoymous(){ return nativeIsAnoymous(); }

    native GMChatroomMemberInfo nativeGetAnoymousUser();
    /**
     * Returns the member info that native code builds for the anonymous user.
     */
    public GMChatroomMemberInfo getAnoymousUser(){ return nativeGetAnoymousUser(); }
}
