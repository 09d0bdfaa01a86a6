/*
 * Holds SDK start-up settings by forwarding each value straight into native code. The constructor
 * runs nativeInit, and every public setter passes its argument unchanged to one matching native
 * method declared at the end of the class. No value is stored or checked in Java, so a setting
 * cannot be read back through this class, and any validation happens only on the native side. The
 * native methods are instance methods, so each call runs against this object.
 */
package net.garroria.im.chat.adapter;

public class GMAChatConfig {
    private static final String TAG = GMAChatConfig.class.getSimpleName();

    /**
     * Calls nativeInit before the constructor returns, so native initialization for this object
     * has run before any setter can reach the native side.
     */
    public GMAChatConfig() {
        nativeInit();
    }

    public void setDocumentPath(String path) {
        nativeSetDocPath(path);
    }

    public void setPackageName(String packageName) {
        nativeSetPackageName(packageName);
    }

    public void setModel(String model) {
        nativeSetModel(model);
    }

    public void setSysName(String sysName) {
        nativeSetSysName(sysName);
    }

    public void setSysVersion(String version) {
        nativeSetSysVersion(version);
    }


    /**
     * The int is passed through without a range check; any value, including zero or negative,
     * reaches nativeSetBid as given.
     */
    public void setBid(int bid) {
        nativeSetBid(bid);
    }

    public void setClientVersion(String version) {
        nativeSetClientVersion(version);
    }

    public void setEnableConsoleLog(boolean enable) {
        nativesetEnableConsoleLog(enable);
    }

    /**
     * As with setBid, the level is not clamped here, so what each number means is decided only by
     * the native implementation.
     */
    public void setLogLevel(int level) {
        nativeSetLogLevel(level);
    }

    public void setUseEncypt(boolean use) {
        nativeSetUseEncypt(use);
    }

    public void setAutoLogin(boolean autoLogin) {
        nativesetAutoLogin(autoLogin);
    }

    public void setDeleteMessagesWhenExitGroup(boolean deleteFlag) {
        nativeSetDeleteMessagesWhenExitGroup(deleteFlag);
    }

    public void setDeleteMessagesWhenExitChatroom(boolean deleteFlag) {
        nativeSetDeleteMessagesWhenExitChatroom(deleteFlag);
    }

    public void setChatroomOwnerLeaveAllowed(boolean isAllowed) {
        nativeSetChatroomOwnerLeaveAllowed(isAllowed);
    }

    public void setAutoAcceptGroupInvitation(boolean autoAccept) {
        nativeSetAutoAcceptGroupInvitation(autoAccept);
    }

    public void setAutoAcceptFriendInvitation(boolean autoAccept) {
        nativeSetAutoAcceptFriendInvitation(autoAccept);
    }

    public void setEnableDeliveryAck(boolean enable) {
        nativeSetEnableDeliveryAck(enable);
    }

    public void setSortMessageByServerTime(boolean sort) {
        nativeSetSortMessageByServerTime(sort);
    }

    public void setEnableTestEnv(boolean enable) {
        nativeSetEnableTestEnv(enable);
    }

    public void setRequireReadAck(boolean flag) {
        nativeSetRequireReadAck(flag);
    }

    public void setDeviceId(String deviceId) {
        nativeSetDeviceId(deviceId);
    }

    public void setSDKVersion(String version) {
        nativeSetSDKVersion(version);
    }

    /**
     * Package-private native declarations; the public setters above call them one to one, and the
     * constructor calls nativeInit.
     */
    native void nativeInit();

    native void nativeSetDocPath( String path);

    native void nativeSetPackageName( String packageName);

    native void nativeSetModel( String model);

    native void nativeSetSysName( String sysName);

    native void nativeSetSysVersion( String version);

    native void nativeSetBid( int bid);

    native void nativeSetClientVersion( String version);

    native void nativesetEnableConsoleLog( boolean enable);

    native void nativeSetLogLevel( int level);

    native void nativeSetUseEncypt( boolean use);

    native void nativesetAutoLogin( boolean autoLogin);

    native void nativeSetDeleteMessagesWhenExitGroup( boolean deleteFlag);

    native void nativeSetDeleteMessagesWhenExitChatroom( boolean deleteFlag);

    native void nativeSetChatroomOwnerLeaveAllowed( boolean isAllowed);

    native void nativeSetAutoAcceptGroupInvitation( boolean autoAccept);

    native void nativeSetAutoAcceptFriendInvitation( boolean autoAccept);

    native void nativeSetEnableDeliveryAck( boolean deliveryAck);

    native void nativeSetSortMessageByServerTime( boolean sortByServerTime);

    native void nativeSetEnableTestEnv( boolean enableTestEnv);

    native void nativeSetRequireReadAck( boolean requireReadAck);

    native void nativeSetDeviceId( String deviceId);

    native void nativeSetSDKVersion( String SDKVersion);

}
