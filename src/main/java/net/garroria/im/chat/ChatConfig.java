/*
 * Gathers app and device details plus user options, and pushes them into one shared protocol-layer
 * adapter, GMAChatConfig. init must run first. It stores the context, reads the files directory,
 * package name, build model, product and release, a manifest meta-data id and the app version
 * name, then copies every option flag. Most values are forwarded only when non-null, non-empty or
 * nonzero, so the adapter keeps its own defaults otherwise. The later setters write straight to
 * the adapter, so values set after init replace those copied from the options.
 */
package net.garroria.im.chat;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import net.garroria.im.chat.adapter.GMAChatConfig;
import net.garroria.im.util.GMLog;

/**
 * 主要是对于用户参数的设置保存于管理类
 */
public class ChatConfig {
	private final static String TAG = ChatConfig.class.getSimpleName();
	
	/**
	 * Manifest meta-data key read from the application node; if it is absent or 0, bid stays 0 and
	 * is never sent to the adapter.
	 */
	private static final String GM_BID = "GM_BID";

	/*
	 * 保存当前chatconfig的协议层adapter,方便在设置参数时直接应用
	 */
	public GMAChatConfig chatConfigAdapter = new GMAChatConfig();

	private Context mContext = null;
	private String workPath = null;
	private String resPath = null; // 没调用。勿删除！！
	private String packageName = null;
	private String model = null;
	private String sysName = null;
	private String sysVersion = null;
	/**
	 * Zero means no id came from the manifest, and the adapter setter is skipped.
	 */
	private int bid = 0;
	private String clientVersion = null;

	private GMOptions gmOptions;
	private String deviceId = null;

	/**
	 * 初始化IM的参数,清单,包名等
	 * 
	 * @return 始终为true
	 */
	public boolean init(Context context, GMOptions options) {
	
		// options.toString() runs before anything else, so a null options throws
		// NullPointerException here before any field is set.
		GMLog.i(TAG, "init , options=" + options.toString());

		mContext = context;
		// initConfigs relies on mContext, so the assignment above must come first.
		initConfigs();
		initGmOptions(options);

		return true;
	}

	/**
	 * 配置一些环境变量
	 */
	private void initConfigs() {
		// 保存在files目录
		String filesPath = mContext.getFilesDir().getAbsolutePath();

		GMLog.i(TAG, ", filespath=" + filesPath);
/*
 * 获取到文件路径后进行相关设置
 */
		workPath = filesPath;
		// The document path is forwarded without any empty check.
		chatConfigAdapter.setDocumentPath(workPath);

		//获取相关的设置信息，用于sdk的初始设置使用
		packageName = mContext.getPackageName();

		model = android.os.Build.MODEL;
		sysName = android.os.Build.PRODUCT;
		sysVersion = android.os.Build.VERSION.RELEASE;

		GMLog.i(TAG, "packagename=" + packageName + ", model=" + model
				+ ", sysname=" + sysName + ", sysversion=" + sysVersion);

		ApplicationInfo appInfo = null;
		try {
			PackageManager packageManager = mContext.getPackageManager();
			// The GET_META_DATA flag is what fills appInfo.metaData; without it the bundle below
			// would be null.
			appInfo = packageManager.getApplicationInfo(packageName,
					PackageManager.GET_META_DATA | PackageManager.GET_SHARED_LIBRARY_FILES);

			PackageInfo info = packageManager.getPackageInfo(
					packageName, 0);
			// versionName may be null when the manifest declares none; the check further down then
			// skips it.
			clientVersion = info.versionName;

		} catch (PackageManager.NameNotFoundException e) {
			// On failure clientVersion stays null, and if the first lookup failed appInfo also
			// stays null, so the bid and client version are not forwarded.
			GMLog.e(TAG, e.getMessage());
			GMLog.e(TAG, "找不到ApplicationInfo");
		}
		if (null != appInfo) {
			Bundle bundle = appInfo.metaData;

			if (null == bundle) {
				GMLog.w(TAG, "请确认meta属性写在清单文件里的application节点以内");
			} else {
				// getInt returns the default 0 when the key is missing or not stored as an int,
				// and that leaves bid unchanged.
				int tmpBid = bundle.getInt(GM_BID, 0);
				if (0 != tmpBid) {
					bid = tmpBid;
				}
			}

		}

		// Each string goes to the adapter only when it is non-null and non-empty; for example, an
		// empty model leaves the adapter's model untouched.
		if(packageName!=null){
			if(!packageName.equals("")){
				chatConfigAdapter.setPackageName(packageName);
			}
		}
		if(model!=null){
			if(!model.equals("")){
				chatConfigAdapter.setModel(model);
			}
		}

		if(sysName!=null){
			if(!sysName.equals("")){
				chatConfigAdapter.setSysName(sysName);
			}
		}

		if(sysVersion!=null){
			if(!sysVersion.equals("")){
				chatConfigAdapter.setSysVersion(sysVersion);
			}
		}

		if(bid!=0){
			chatConfigAdapter.setBid(bid);
		}

		if(clientVersion!=null){
			if(!clientVersion.equals("")){
				chatConfigAdapter.setClientVersion(clientVersion);
			}
		}

		// The SDK version is fixed and matches the value getVersion returns.
		String sdkversion = "1.0.0";
		chatConfigAdapter.setSDKVersion(sdkversion);

	}

	/**
	 * 保存开放出的注册参数
	 */
	private void initGmOptions(GMOptions options) {

		// Only the reference is kept for getGmOptions; the setters below change the adapter but
		// not this object, so getGmOptions can differ from what is in effect.
		gmOptions = options;
		chatConfigAdapter.setEnableConsoleLog(options.isEnableConsoleLog());
		chatConfigAdapter.setLogLevel(options.getLogLevel());
		chatConfigAdapter.setUseEncypt(options.isUseEncypt());
		chatConfigAdapter.setAutoLogin(options.isAutoLogin());
		chatConfigAdapter.setDeleteMessagesWhenExitGroup(options.isDeleteMessagesWhenExitGroup());
		chatConfigAdapter.setDeleteMessagesWhenExitChatroom(options.isDeleteMessagesWhenExitChatroom());
		chatConfigAdapter.setChatroomOwnerLeaveAllowed(options.isChatroomOwnerLeaveAllowed());
		chatConfigAdapter.setAutoAcceptGroupInvitation(options.isAutoAcceptGroupInvitation());
		chatConfigAdapter.setAutoAcceptFriendInvitation(options.isAutoAcceptFriendInvitation());
		chatConfigAdapter.setEnableDeliveryAck(options.isEnableDeliveryAck());
		chatConfigAdapter.setSortMessageByServerTime(options.isSortMessageByServerTime());
		chatConfigAdapter.setEnableTestEnv(options.isEnableTestEnv());
		chatConfigAdapter.setRequireReadAck(options.isRequireReadAck());
	}

	public GMOptions getGmOptions() {
		return gmOptions;
	}

	public String getVersion() {
		return "1.0.0";
	}

	public String getWorkPath() {
		return workPath;
	}

	/**
	 * These setters forward directly to the adapter and override what initGmOptions copied.
	 */
	public void setEnableConsoleLog(boolean enableConsoleLog) {
		chatConfigAdapter.setEnableConsoleLog(enableConsoleLog);
	}

	public void setLogLevel(int level) {
		chatConfigAdapter.setLogLevel(level);
	}

	public void setUseEncypt(boolean useEncypt) {
		chatConfigAdapter.setUseEncypt(useEncypt);
	}

	public void setAutoLogin(boolean autoLogin) {
		chatConfigAdapter.setAutoLogin(autoLogin);
	}

	public void setDeleteMessagesWhenExitGroup(boolean deleteMessagesWhenExitGroup) {
		chatConfigAdapter.setDeleteMessagesWhenExitGroup(deleteMessagesWhenExitGroup);
	}

	public void setDeleteMessagesWhenExitChatroom(boolean deleteMessagesWhenExitChatroom) {
		chatConfigAdapter.setDeleteMessagesWhenExitChatroom(deleteMessagesWhenExitChatroom);
	}

	public void setChatroomOwnerLeaveAllowed(boolean cAllowed) {
		chatConfigAdapter.setChatroomOwnerLeaveAllowed(cAllowed);
	}

	public void setAutoAcceptGroupInvitation(boolean autoAcceptGroupInvitation) {
		chatConfigAdapter.setAutoAcceptGroupInvitation(autoAcceptGroupInvitation);
	}

	public void setAutoAcceptFriendInvitation(boolean autoAcceptFriendInvitation) {
		chatConfigAdapter.setAutoAcceptFriendInvitation(autoAcceptFriendInvitation);
	}

	public void setEnableDeliveryAck(boolean enableDeliveryAck) {
		chatConfigAdapter.setEnableDeliveryAck(enableDeliveryAck);
	}

	public void setSortMessageByServerTime(boolean sortMessageByServerTime){
		chatConfigAdapter.setSortMessageByServerTime(sortMessageByServerTime);
	}

	public void setEnableTestEnv(boolean enableTestEnv){
		chatConfigAdapter.setEnableTestEnv(enableTestEnv);
	}

	public void setRequireReadAck(boolean readAck){
		chatConfigAdapter.setRequireReadAck(readAck);
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
		// Unlike setClientVersion, this forwards null or empty values unchanged.
		chatConfigAdapter.setDeviceId(deviceId);
	}

	/**
	 * This sets the client version despite the parameter name; null or empty input is ignored, so
	 * the version taken from the package info stays in place.
	 */
	public void setClientVersion(String sdkVersion){

		if(TextUtils.isEmpty(sdkVersion)==false){
			chatConfigAdapter.setClientVersion(sdkVersion);
		}

	}

}
