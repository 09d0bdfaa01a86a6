/*
 * Carries the settings for a push notification as public fields: the short and full message text,
 * the app name, an icon resource id and the default-alert flags.
 */
package com.quavivio.app.all.bean;

import android.content.Context;

public class BasicGPNSNotificationBuilder {

	public String pushMsgInfo;// 推送的信息(简版)
	public String pushMsgInfoToMax;// 推送的信息(完整版)
	public String appName; // app名称
	public int iconId; // Drawable图标,这里传入资源ID
	public int notificationDefaults;// 通知默认设置(声音、震动、闪光灯等)

	private Context mct;

	public BasicGPNSNotificationBuilder(Context context) {
		mct = context;
	}

	public BasicGPNSNotificationBuilder() {

	}
}
