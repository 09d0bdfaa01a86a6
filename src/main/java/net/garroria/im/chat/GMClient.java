/*
 * Acts as the process-wide entry point of the IM SDK: a lazily created singleton that loads the
 * native library, builds the native client adapter and its managers in init, and forwards login,
 * logout, push-switch and GPS requests to that adapter. Requests must follow init; before it the
 * adapter is null, so callers get error 2, a null manager or false. Login and logout results
 * return asynchronously: the callback is stored in a field and completed later by
 * GMClientCallbackJni, while task-based requests park their callback in taskCallback under the
 * native task id. Connection state arrives through LongLinkConnectionListener, which caches it and
 * fans it out to registered listeners on the background pool.
 */
package net.garroria.im.chat;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.garroria.im.GMCallBack;
import net.garroria.im.GMClientCallback;
import net.garroria.im.GMConnectionListener;
import net.garroria.im.GMError;
import net.garroria.im.GMValueCallBack;
import net.garroria.im.analytics.GMTimeTag;
import net.garroria.im.chat.adapter.GMAClient;
import net.garroria.im.chat.adapter.GMAConnectionListener;
import net.garroria.im.util.CryptoUtils;
import net.garroria.im.util.GMLog;
import net.garroria.im.util.PathUtil;
import net.garroria.im.util.Utils;

public class GMClient {

    public static final String TAG = GMClient.class.getSimpleName();
    public static final String VERSION = "1.0.0";
    /**
     * Volatile so the unlocked check in getInstance sees a load completed on another thread;
     * loadLibrary re-checks it under the class lock.
     */
    private static volatile boolean isLibLoaded = false;
    /**
     * single thread executor, so queued operations run one after another in order
     **/
    private ExecutorService mainQueue = Executors.newSingleThreadExecutor();
    /**
     * encrypts and decrypts user data; a default one is created on first use
     */
    private GMEncryptProvider encryptProvider = null;
    /**
     * Initialized with mode 1 during init; it backs the default provider built by
     * getEncryptProvider.
     */
    private CryptoUtils cryptoUtils = new CryptoUtils();
    /**
     * Set last in init, after the adapter and managers exist; because init is synchronized, a
     * second call sees it and returns early.
     */
    private boolean sdkInited = false;

    /**
     * Static background pool created by init; until then it is null, which makes execute drop
     * tasks.
     */
    static private ExecutorService executor = null;
    /**
     * Receives engine-level events (HTTP responses, auto-login result, account removal, ban) from
     * GMClientCallbackJni; while it is null those events are dropped.
     */
    private GMClientCallback clientCallback = null;
    private Context mContext;
    /**
     * Created eagerly, so getChatConfig never returns null; init fills it in.
     */
    private ChatConfig mChatConfig = new ChatConfig();
    /**
     * A synchronized list still needs its lock held while iterated, which is why dispatch and add
     * synchronize on it by hand.
     */
    private final List<GMConnectionListener> connectionListeners = Collections
            .synchronizedList(new ArrayList<GMConnectionListener>());
    /**
     * The single listener handed to the engine side through getConnListener; it owns the
     * isLongLinkConnected flag.
     */
    private LongLinkConnectionListener connectionListener = new LongLinkConnectionListener();
    private boolean isLongLinkConnected = false;
    /**
     * Number of activities started but not yet stopped, kept by the lifecycle callbacks registered
     * in init.
     */
    private int activitySize = 0;
    /**
     * Native client adapter; null until init, and the guarded methods check it to report
     * not-initialized.
     */
    private GMAClient clientAdapter;
    private GMContactManager contactManager;
    private GMGroupManager groupManager;
    private GMChatManager chatManager;
    private GMChatRoomManager chatroomManager;
    private GMCallManager callManager;

    /**
     * Completed later by GMClientCallbackJni; each new request overwrites the callback of the
     * previous one.
     */
    private GMCallBack loginCallback;
    private GMCallBack anoymousLoginCallback;
    private GMCallBack logoutCallback;

    private AppStateListener appStateListener;

    /**
     * Holder idiom: the JVM creates INSTANCE on first access to ClientHolder, thread-safely and
     * once.
     */
    private static final class ClientHolder {
        public static final GMClient INSTANCE = new GMClient();
    }

    private GMClient() {
    }

    /**
     * Loads the native library before handing out the instance; once loading has succeeded the
     * flag check skips the lock.
     */
    public static GMClient getInstance() {
        if (!isLibLoaded) {
            loadLibrary();
        }
        return ClientHolder.INSTANCE;
    }

    /**
     * Re-checks the flag under the class lock so concurrent first calls load the library once; if
     * loading throws, the flag stays false and the next getInstance tries again.
     */
    private static synchronized void loadLibrary() {
        if (!isLibLoaded) {
            try {
                System.loadLibrary("imclient");
                isLibLoaded = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * execute task in background thread
     *
     * @param task
     */
    static void execute(Runnable task) {
        // Before init creates the pool, or after it is shut down, the task is dropped without
        // running and without any error.
        if (executor != null && (!executor.isShutdown()))
            executor.execute(task);
    }


    /**
     * Returns code 2 when init never ran; otherwise wraps the adapter's own result code.
     */
    public GMError uninit() {
        if (clientAdapter == null) {
            return new GMError(2);
        }
        int ret = clientAdapter.uninit();
        return new GMError(ret);
    }

    /**
     * @param context
     * @param options
     * @brief 初始化
     */
    public synchronized void init(Context context, GMOptions options) {
        // Logged before the guard, so repeated calls also appear in the log; a null options throws
        // here.
        GMLog.i(TAG, "init, options=" + options.toString());
        if (sdkInited) {
            //如果已经初始化，不用再进行初始化
            return;
        }
        GMTimeTag timeTag = new GMTimeTag();
        timeTag.start();

        // Stored before registerActivityLifecycleCallbacks, which casts this application context
        // to Application.
        this.mContext = context.getApplicationContext();
        registerActivityLifecycleCallbacks();
        // The config must be filled before the adapter is created from its chatConfigAdapter and
        // before options receive it.
        mChatConfig.init(context, options);
        options.setConfig(mChatConfig);

        clientAdapter = GMAClient.create(mChatConfig.chatConfigAdapter);

        // create thread pool for background process
        executor = Executors.newCachedThreadPool();
        cryptoUtils.init(1);
        // Needs clientAdapter already set, since each manager accessor returns null without it.
        // The call manager is not created here; callManager builds it on first use.
        initManagers();
        sdkInited = true;

        timeTag.stop();
        GMLog.e("GMClient","[Collector][sdk init]init time is : " + timeTag.timeStr());
    }

    public boolean isInited() {
        return sdkInited;
    }

    private void initManagers() {
        GMLog.i(TAG, "init managers");
        chatManager();
        contactManager();
        groupManager();
        chatroomManager();
    }

    public void setDeviceId(String deviceId) {
        mChatConfig.setDeviceId(deviceId);
    }

    /**
     * @brief 调用此接口登录
     */
    public void login(final long uid, final String ticket, final GMCallBack callback) {
        // Checks run in order: not initialized reports error 2 through the callback (or nothing
        // when it is null); then a null callback, a uid of -1 or a null or empty ticket throws.
        if (!isInited()) {
            if (callback != null)
                callback.onError(new GMError(2));
        } else if (callback == null) {
            throw new IllegalArgumentException("callback is null!");
        } else if (uid == -1 || ticket == null
                || ticket.equals("")) {
            throw new IllegalArgumentException("username or password is null or empty!");
        } else {
            _login(uid, ticket, callback);
        }
    }

    /**
     * Package-private entry that skips login's argument checks; the callback is saved before any
     * check so GMClientCallbackJni.onLogin can find it.
     */
    void _login(final long uid, final String ticket, final GMCallBack callback) {
        loginCallback = callback;

        if (getChatConfig() == null) {
            callback.onError(new GMError(1));
            return;
        }
        if (clientAdapter == null) {
            if (callback != null) {
                callback.onError(new GMError(2));
            }
            return;
        }

        GMLog.e(TAG, "gm chatmanager login in process:" + android.os.Process.myPid());
        // The blocking native login runs on the background pool, off the caller's thread.
        execute(new Runnable() {
            @Override
            public void run() {
                if (uid == (-1)) {
                    callback.onError(new GMError(1));
                    return;
                }
                int ret = clientAdapter.login(uid, ticket);
                GMLog.i(TAG, "_login result=" + ret);
                // Code 0 only records the uid and ticket, which isLoggedInBefore reads, and
                // prepares per-user directories; success itself is reported through the stored
                // loginCallback by GMClientCallbackJni.onLogin, not here. Any other code fails the
                // callback at once.
                switch (ret) {
                    case 0:
                        GMSessionManager.getInstance().setLastLoginUid(uid);
                        GMSessionManager.getInstance().setLastLoginTicket(ticket);
                        onNewLogin();
                        break;
                    default:
                        callback.onError(new GMError(ret));
                        break;
                }
                // After that error is reported, code 202 also drops the saved login ticket.
                if (ret == 202) {
                    GMSessionManager.getInstance().clearLastLoginTicket();
                }
            }
        });
    }

    /**
     * @brief 匿名用户登录
     * @param callback
     */
    public void loginAnoymous(final GMCallBack callback) {
        // Unlike login, a null callback is accepted; errors are then simply not reported.
        if (!isInited()) {
            if (callback != null)
                callback.onError(new GMError(2));
        } else {
            _loginAnoymous(callback, false);
        }
    }

    private void _loginAnoymous(final GMCallBack callback, boolean isLoginUI) {
        anoymousLoginCallback = callback;
        if (getChatConfig() == null) {
            if (callback != null) {
                callback.onError(new GMError(1));
            }
            return;
        }
        if (clientAdapter == null) {
            if (callback != null) {
                callback.onError(new GMError(2));
            }
            return;
        }

        GMLog.e(TAG, "emchat manager login in process:" + android.os.Process.myPid());
        execute(new Runnable( ) {
            @Override
            public void run() {
                int ret = clientAdapter.loginAnoymous();
                GMLog.i(TAG, "login anoymous result=" + ret);
                // Code 202 clears the saved ticket and then falls through to default, so it is
                // also reported as an error; success is reported later by
                // GMClientCallbackJni.onLoginAnoymous.
                switch (ret) {
                    case 0:
                        onNewLogin();
                        break;
                    case 202:
                        GMSessionManager.getInstance().clearLastLoginTicket();
                    default:
                        if (callback != null)
                            callback.onError(new GMError(ret));
                        break;
                }
            }
        });
    }

    /**
     * @param isUnbindDeviceToken 是否解除设备token绑定
     * @return 始终返回0
     * @brief 登出IM账号
     */
    public int logout(boolean isUnbindDeviceToken) {
        // Adapter failures surface through logoutCallback inside logout(), not in this return
        // value.
        logout();
        return 0;
    }

    /**
     * Clears the saved user, ticket and cached anonymous user first, so they are gone even when
     * the adapter call fails; every manager that exists is told of the logout whatever the adapter
     * returns.
     */
    void logout() {
        GMLog.d(TAG, " SDK Logout");
        GMSessionManager.getInstance().clearLastLoginUser();
        GMSessionManager.getInstance().clearLastLoginTicket();
        setAnoymousUser(null);
        if (clientAdapter != null) {
            int ret = clientAdapter.logout(true);
            if (ret != 0) {
                // logout failed, please check the result of callback
                if (logoutCallback != null)
                    logoutCallback.onError(new GMError(ret));
            }
        }

        if (chatManager != null) {
            chatManager.onLogout();
        }
        if (groupManager != null) {
            groupManager.onLogout();
        }
        if (contactManager != null) {
            contactManager.onLogout();
        }
        if (chatroomManager != null) {
            chatroomManager.onLogout();
        }
    }

    /**
     * @param isUnbindDeviceToken 是否解除设备token绑定
     * @param callback            回调函数
     * @brief 异步方法
     */
    public void logout(final boolean isUnbindDeviceToken,
                       final GMCallBack callback) {
        // Set before queuing so that an adapter failure inside logout() reaches this callback
        // through logoutCallback.
        this.logoutCallback = callback;
        execute(new Runnable() {
            @Override
            public void run() {
                int logoutErrorCode = logout(isUnbindDeviceToken);
                if (logoutErrorCode != 0) {
                    if (callback != null)
                        callback.onError(new GMError(logoutErrorCode));
                } else {
                    if (callback != null)
                        callback.onSuccess();
                }
            }
        });
    }

    /**
     * @param callback
     * @brief 异步方法
     * @see {@link #logout}
     */
    void logout(final GMCallBack callback) {
        // Runs on its own thread instead of the pool, so it works even before init creates the
        // pool; onProgress(0, null) comes first, and completion arrives only through
        // logoutCallback, from GMClientCallbackJni.onLogout or an adapter failure.
        this.logoutCallback = callback;
        Thread logoutThread = new Thread() {
            public void run() {
                if (callback != null) {
                    callback.onProgress(0, null);
                }
                logout();
            }
        };
        // Just below Thread.MAX_PRIORITY, which is 10.
        logoutThread.setPriority(9);
        logoutThread.start();
    }

    /**
     * @param connectionListener 监听连接状态
     * @brief 监听连接状态
     */
    public void addConnectionListener(GMConnectionListener connectionListener) {
        // A null listener is ignored; a listener already present is not added twice but still
        // receives the current state below.
        if (connectionListener != null) {
            synchronized (connectionListeners) {
                if (!connectionListeners.contains(connectionListener))
                    connectionListeners.add(connectionListener);
            }
            // Pushes the cached state to the new listener on the pool so it need not wait for the
            // next change; inside run, connectionListener is the parameter, which shadows the
            // field of the same name.
            execute(new Runnable() {
                @Override
                public void run() {
                    if (isConnected()) {
                        connectionListener.onConnStateChanged(GMConstant.ConnectionState.CONNECTED);
                    } else {
                        connectionListener.onConnStateChanged(GMConstant.ConnectionState.DISCONNECTED);
                    }
                }
            });
        }
    }

    /**
     * @param connectionListener 取消连接状态监听
     * @brief 取消连接状态监听
     */
    public void removeConnectionListener(
            GMConnectionListener connectionListener) {
        if (connectionListener != null) {
            synchronized (connectionListeners) {
                connectionListeners.remove(connectionListener);
            }
        }
    }

    /**
     * @return true 已登录 false 未登录
     * @brief 判断当前用户是否已经登录
     */
    public boolean hasLogin() {
        // False before init, when there is no adapter to ask.
        return clientAdapter != null ? clientAdapter.hasLogin() : false;
    }

    /***
     *  @brief 获取群组管理对象{@link GMGroupManager}
     *
     *  @return  返回GMGroupManager
     */
    public GMGroupManager groupManager() {
        // Null before init; after it, created once around the adapter's group manager and then
        // reused.
        if (clientAdapter == null)
            return null;

        if (groupManager == null) {
            groupManager = new GMGroupManager(this, clientAdapter.getGroupManager());
        }
        return groupManager;
    }

    /***
     *  @brief 获取聊天室管理对象{@link GMChatRoomManager}
     *
     *  @return  返回GMChatRoomManager
     */
    public GMChatRoomManager chatroomManager() {
        // Null before init; otherwise created on first call and reused.
        if (clientAdapter == null)
            return null;

        if (chatroomManager == null) {
            chatroomManager = new GMChatRoomManager(this, clientAdapter.getChatRoomManager());
        }
        return chatroomManager;
    }

    /**
     * @brief 获取消息管理对象{@link GMChatManager}
     * @return 返回GMChatManager
     */
    public GMChatManager chatManager() {
        // Null before init; otherwise created on first call and reused, which initManagers
        // triggers.
        if (clientAdapter == null)
            return null;

        if (chatManager == null) {
            chatManager = new GMChatManager(this, clientAdapter.getChatManager());
        }

        return chatManager;
    }

    /**
     * @return
     * @brief 获取联系人管理的操作对象
     */
    public GMContactManager contactManager() {
        // Null before init; otherwise created on first call and reused.
        if (clientAdapter == null)
            return null;

        if (contactManager == null) {
            contactManager = new GMContactManager(this, clientAdapter.getContactManager());
        }

        return contactManager;
    }

    /**
     * @return
     * @brief 音视频通话管理类
     */
    public GMCallManager callManager() {
        // Not built by initManagers, so the first call after init creates it.
        if (clientAdapter == null)
            return null;

        if (callManager == null) {
            callManager = new GMCallManager(this, clientAdapter.getCallManager());
        }

        return callManager;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * @brief 获取当前登录的用户ID
     */
    public long getCurrentUserId() {
        // Prefers the session's current user uid; when there is no current user or its uid is -1,
        // falls back to the last saved login uid.
        return (GMSessionManager.getInstance().currentUser != null
                && GMSessionManager.getInstance().currentUser.getUid() != -1) ? GMSessionManager
                .getInstance().currentUser.getUid() : GMSessionManager.getInstance()
                .getLastLoginUid();
    }

    /**
     * @brief 判断当前账号是否之前登陆过
     */
    public boolean isLoggedInBefore() {
        GMSessionManager sessionManager = GMSessionManager.getInstance();
        long account = sessionManager.getLastLoginUid();
        String ticket = sessionManager.getLastLoginTicket();
        // Example: uid 42 with ticket "" gives false, uid 42 with a non-empty ticket gives true,
        // and uid -1 gives false whatever the ticket.
        return account != -1 && ticket != null && !ticket.equals("");
    }

    /**
     * @return true 已连接 false 未连接
     * @brief 判断长连接是否已连接
     */
    public boolean isConnected() {
        // Cached flag set by LongLinkConnectionListener; false until the first CONNECTED event.
        return isLongLinkConnected;
    }


    /**
     * @param enable 是否启用日志
     * @brief 调试模式开关
     */
    public void setDebugMode(boolean enable) {
        // Sets both the static log switch and the config's console logging.
        GMLog.debugMode = enable;
        this.getChatConfig().setEnableConsoleLog(enable);
    }

    /**
     * @brief 获取当前option类
     */
    public GMOptions getOptions() {
        return mChatConfig.getGmOptions();
    }

    /**
     * Read by GMClientCallbackJni to complete the pending request.
     */
    GMCallBack getLoginCallback() {
        return loginCallback;
    }

    GMCallBack getAnoymousLoginCallback() {
        return anoymousLoginCallback;
    }

    GMCallBack getLogoutCallback() {
        return logoutCallback;
    }

    /**
     * @return
     * @brief 当前client的回调监听器
     */
    public GMClientCallback getClientCallback() {
        return clientCallback;
    }

    /**
     * @param clientCallback client的回调监听器
     */
    public void setClientCallback(GMClientCallback clientCallback) {
        this.clientCallback = clientCallback;
    }

    /**
     * GMClientCallbackJni.connectionStateDidChange forwards engine state changes into this
     * listener.
     */
    LongLinkConnectionListener getConnListener() {
        return connectionListener;
    }

    /**
     * Maps the raw engine state: the CONNECTED value becomes CONNECTED and any other value
     * DISCONNECTED. The flag is updated on the calling thread before dispatch, so isConnected is
     * current at once, while listeners are called later on the pool.
     */
    class LongLinkConnectionListener extends GMAConnectionListener {
        @Override
        public void onConnStateChanged(int state) {
            GMLog.i(TAG, "onConnStateChanged state=" + state);
            final GMConstant.ConnectionState currState;
            if (state == GMConstant.ConnectionState.CONNECTED.getValue()) {
                isLongLinkConnected = true;
                currState = GMConstant.ConnectionState.CONNECTED;
            } else {
                isLongLinkConnected = false;
                currState = GMConstant.ConnectionState.DISCONNECTED;
            }
            execute(new Runnable() {
                @Override
                public void run() {
                    // Holding the list's lock during iteration also keeps add and remove from
                    // changing it mid-loop.
                    synchronized (connectionListeners) {
                        try {
                            for (GMConnectionListener listener : connectionListeners) {
                                listener.onConnStateChanged(currState);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * Builds per-user directories named after the saved uid as decimal text, e.g. uid 42 gives
     * "42"; _login saves the uid first, while anonymous login saves none, so it reuses the last
     * saved uid.
     */
    private void onNewLogin() {
        GMLog.d(TAG, "on new login created");
        long account = GMSessionManager.getInstance().getLastLoginUid();
        PathUtil.getInstance().initDirs(account + "", mContext);
    }

    CryptoUtils getCryptoUtils() {
        return cryptoUtils;
    }

    interface AppStateListener {

        void onForeground();

        void onBackground();
    }

    /**
     * Tasks run one at a time in submission order on the single-thread mainQueue.
     */
    void executeOnMainQueue(Runnable r) {
        mainQueue.submit(r);
    }

    /**
     * get SDK configuration class
     */
    public ChatConfig getChatConfig() {
        return mChatConfig;
    }

    /**
     * Maps a native task id to the caller's callback until the matching response arrives in
     * GMClientCallbackJni, which removes the entry on the engine's thread, so the map is synchronized.
     */
    Map<Integer, GMValueCallBack> taskCallback = Collections.synchronizedMap(new HashMap<Integer, GMValueCallBack>());

    /**
     * Error code 0 means the request is pending: the callback is parked under its task id until
     * the matching response method in GMClientCallbackJni fires and removes it. Any other code
     * fails the callback at once on the caller's thread and nothing is stored.
     */
    private void handleResult(GMTaskResult result, GMValueCallBack callBack) {
        if (result.getErrCode() == 0) {
            taskCallback.put(result.getTaskId(), callBack);
        } else {
            callBack.onError(new GMError(result.getErrCode()));
        }
    }

    /**
     * 向IM发送经纬度
     *
     * @param gpsPrecisionType 经纬度精度类型
     * @param latitude         纬度
     * @param longitude        经度
     * @param callBack
     */
    public void updateGPSInfo(final GMConstant.GPSPrecisionType gpsPrecisionType, final double latitude, final double longitude,
                              final GMValueCallBack<GMGPSResponse> callBack) {
        // Sends the precision type's numeric value; the reply arrives in
        // GMClientCallbackJni.onUpdateGPSInfoRsp as a GMGPSResponse.
        GMTaskResult result = clientAdapter.updateGPSInfo(gpsPrecisionType.getValue(), latitude, longitude);
        handleResult(result, callBack);
    }

    /**
     * 从服务器查询某项推送功能是否可用
     *
     * @param pushSwitchType 查询哪一项推送功能
     * @param callBack
     */
    public void getPushNotificationSwitchFromServer(final GMConstant.PushSwitch pushSwitchType,
                                                    final GMValueCallBack<Boolean> callBack) {
        // Answered by onGetPushServiceEnableFromServerRsp with the enabled flag as the value.
        GMTaskResult result = clientAdapter.getPushNotificationSwitchFromServer(pushSwitchType.getValue());
        handleResult(result, callBack);
    }

    /**
     * 向服务器设置某项推送功能是否可用
     *
     * @param pushSwitchType 设置哪一项推送功能
     * @param enable         是否可用
     * @param callBack
     */
    public void setPushNotificationSwitchToServer(final GMConstant.PushSwitch pushSwitchType,
                                                  final boolean enable, final GMValueCallBack<GMError> callBack) {
        // Answered by onSetPushNotificationSwitchToServerRsp; success carries a GMError with code
        // 0 as its value.
        GMTaskResult result = clientAdapter.setPushNotificationSwitchToServer(pushSwitchType.getValue(), enable);
        handleResult(result, callBack);
    }

    public boolean getPushNotificationSwitch(GMConstant.PushSwitch pushSwitchType) {
        // Reads the switch locally without a task; false before init.
        return clientAdapter != null && clientAdapter.getPushNotificationSwitch(pushSwitchType.getValue());
    }

    /**
     * Cached anonymous identity; logout clears it and getAnoymousUserInfo refetches it lazily.
     */
    private GMChatroomMemberInfo anoymousUser = null;
    public boolean isAnoymous() {
        return clientAdapter != null && clientAdapter.isAnoymous();
    }

    public void setAnoymousUser(GMChatroomMemberInfo anoymousUser) {
        this.anoymousUser = anoymousUser;
    }

    public GMChatroomMemberInfo getAnoymousUserInfo() {
        // Refetches when nothing is cached or the cached uid is 0; before init the cached value,
        // possibly null, is returned unchanged.
        if (clientAdapter != null && (anoymousUser == null || anoymousUser.getUid() == 0)) {
            anoymousUser = clientAdapter.getAnoymousUser();
        }
        return anoymousUser;
    }

    /**
     * Builds the default provider on first use; a provider passed to setEncryptProvider replaces
     * it.
     */
    GMEncryptProvider getEncryptProvider() {
        if (encryptProvider == null) {
            GMLog.d(TAG, "encrypt provider is not set, create default");
            // The default provider ignores the key argument. If encryption throws, null is
            // returned, never the plain bytes; if decryption throws, the input bytes are returned
            // unchanged.
            encryptProvider = new GMEncryptProvider() {

                @Override
                public byte[] encrypt(byte[] plainBytes, String key) {
                    try {
                        plainBytes = cryptoUtils.encrypt(plainBytes);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                    return plainBytes;
                }

                @Override
                public byte[] decrypt(byte[] encryptedBytes, String key) {
                    try {
                        encryptedBytes = cryptoUtils.decrypt(encryptedBytes);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return encryptedBytes;
                }
            };
        }
        return encryptProvider;
    }

    void setEncryptProvider(GMEncryptProvider encryptProvider) {
        this.encryptProvider = encryptProvider;
    }

    void setAppStateListener(AppStateListener listener) {
        this.appStateListener = listener;
    }

    /**
     * Example: the first activity starts (count 1) and resumes, so onForeground fires; a second
     * one starts (2) and resumes with no event, then the first stops (1); leaving the app stops
     * the last (0) and onBackground fires. Below API 14 nothing is registered and appStateListener
     * is never called.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void registerActivityLifecycleCallbacks() {
        // activitySize counts the started activities: the last one stopped reports the background,
        // and a resume with one started reports the foreground.
        if (Utils.isSdk14()) {
            ((Application) mContext)
                    .registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

                        @Override
                        public void onActivityStopped(Activity activity) {
                            activitySize--;
                            if (activitySize == 0 && appStateListener != null) {
                                appStateListener.onBackground();
                            }
                        }

                        @Override
                        public void onActivityStarted(Activity activity) {
                            activitySize++;
                        }

                        @Override
                        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                            ;
                        }

                        @Override
                        public void onActivityResumed(Activity activity) {
                            if (activitySize == 1 && appStateListener != null) {
                                appStateListener.onForeground();
                            }
                        }

                        @Override
                        public void onActivityPaused(Activity activity) {
                            ;
                        }

                        @Override
                        public void onActivityDestroyed(Activity activity) {
                            ;
                        }

                        @Override
                        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                            ;
                        }
                    });
        }
    }
}
