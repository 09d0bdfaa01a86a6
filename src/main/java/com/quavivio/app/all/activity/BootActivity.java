/*
 * Drives the launch screen: it asks the server for the current domain, may fetch and show a launch
 * ad, and logs in as a trial user or with the first stored account before handing off to the main
 * tab screen or the pattern-lock screen. Network replies come back through callback, which matches
 * each one by api code and by the request id saved when it was sent, and then sends the next
 * request in the chain (domain, login, sub-accounts, device states). ActivityHandler drives three
 * timed events: the ad request after 1 s, a 4 s timeout, and a 1 s countdown tick while an ad is
 * visible. enterApp is the single way out, and its navigationCount guard makes only the first of
 * timeout, countdown end, skip click or device-list completion take effect. Login results are
 * shared through static fields of AllOnlineApp and AppState and through the DeviceManager
 * singleton.
 */
package com.quavivio.app.all.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.AppState;
import com.quavivio.app.all.DeviceManager;
import com.quavivio.app.all.R;
import com.quavivio.app.all.appWidget.MultiprocessSharedPreferences;
import com.quavivio.app.all.appWidget.WidgetProvider;
import com.quavivio.app.all.appWidget.WidgetUpdateStateService;
import com.quavivio.app.all.bean.Account;
import com.quavivio.app.all.bean.Adver;
import com.quavivio.app.all.bean.Device;
import com.quavivio.app.all.bean.DeviceState;
import com.quavivio.app.all.bean.DomainAdd;
import com.quavivio.app.all.bean.SubAccount;
import com.quavivio.app.all.bean.Token;
import com.quavivio.app.all.service.ActivityService;
import com.quavivio.app.all.service.CheckVersionService;
import com.quavivio.app.all.service.GpnsBinder;
import com.quavivio.app.all.widget.LoadingDialog;
import com.quavivio.app.framework.app.BaseApiClient;
import com.quavivio.app.framework.app.Result;
import com.quavivio.app.framework.util.CryptoUtils2;
import com.quavivio.app.framework.util.DeviceUtils;
import com.quavivio.app.framework.util.NetworkUtil;
import com.quavivio.app.framework.util.PrefsUtil;
import com.quavivio.app.framework.util.ProgressDialogUtil;
import com.quavivio.app.framework.util.StringUtils;
import com.quavivio.app.newbusiness.ui.base.BaseActivityY;
import com.quavivio.app.util.AdverJumpUtil;
import com.quavivio.app.util.AppSettings;
import com.quavivio.app.util.GeoUtil;
import com.quavivio.app.util.ServerChecker;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 启动界面
 */
public class BootActivity extends BaseActivityY implements View.OnClickListener, ActivityService.RequestCallback {
	public static int launchState = -1;
	private ArrayList<Account> accounts;
	private CryptoUtils2 passwordCipher;
	private DeviceManager deviceManager;
	private LoadingDialog loadingDialog;
	private ActivityService requestService;
	private ActivityHandler handler;
	private Adver launchAdver;
	private View adLayout;
	private ImageView adImage;
	private Button skipButton;
	/**
	 * Message codes for ActivityHandler. They are instance fields, so the handler reads them
	 * through its activity reference.
	 */
	private final int timeoutMsgWhat = 1;
	private final int adRequestMsgWhat = 2;
	private final int countdownMsgWhat = 3;
	/**
	 * Seconds shown on the skip button. showAdver sets it back to 3, and each countdown tick
	 * lowers it by one.
	 */
	private int countdown = 3;
	/**
	 * Navigation guard: enterApp and onAdClicked act only while this is 0, so this screen leaves
	 * at most once.
	 */
	private int navigationCount = 0;
	/**
	 * Ids returned by ActivityService for each outgoing request. callback pairs them with the api
	 * code so that a reply is handled only by the step that sent it.
	 */
	private int adverRequestId = -1;
	private int domainRequestId;
	private int adDownloadRequestId = -1;
	private int trialRequestId;
	private int trialDeviceRequestId = -1;
	private int loginRequestId;
	private int accountRequestId;
	private int deviceRequestId;
	private int stateRequestId;
	private int qqLoginRequestId;
	private int userInfoRequestId;

	private String cachedAccount = "";
	private String cachedPassword = "";
	/**
	 * Push channel name. It is sent with the account login and stored for the background push
	 * binding.
	 */
	private String pushChannel = "gpns";
	/**
	 * Read from StringUtils.getLoginMode. 1 sends a trial login, 3 logs in with the stored
	 * account, and 2 sends no login request and enters through loginWithCache. enterApp lowers 1
	 * and 3 to 2 when no device list arrived.
	 */
	private int loginMode;
	private boolean startProgram = false;
	/**
	 * Starts true so that a device list arriving before the ad reply does not enter the app early.
	 * It turns false when the ad reply fails or holds no launch ad.
	 */
	private boolean hasAd = true;
	/**
	 * While this is false, a domain reply starts a new server check.
	 */
	private boolean serverReady = false;
	/**
	 * Set once the ad image is visible. From then on the timeout message no longer enters the app
	 * and the countdown decides.
	 */
	private boolean adShown = false;
	/**
	 * Set by onDeviceStatesLoaded. enterApp uses it to tell whether a login finished in time.
	 */
	private boolean deviceListLoaded = false;
	private String displayName;
	private Token token;
	private boolean launchFromNotification;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AllOnlineApp.setAppStartTime(System.currentTimeMillis());
		// PrefsUtil is set up before any preference read below and before the reads in the reply
		// handlers.
		PrefsUtil.init(this);
		deviceManager = DeviceManager.getInstance();

		// 真正有域名才检查服务器是否可用
		if (AllOnlineApp.sTime != 0 && !StringUtils.isEmpty(AllOnlineApp.sHost)) {
			// The base URL is built from the stored https flag and host, so a domain saved earlier
			// is checked before the new domain reply arrives.
			ServerChecker.check(BootActivity.this, BaseApiClient.buildBaseUrl(AllOnlineApp.sHttps, AllOnlineApp.sHost));
		} else
			serverReady = false;

		// Android requires requestWindowFeature before setContentView, so these window calls must
		// stay above it.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); // 去掉信息栏
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_boot);

		// 下载更新升级app
		if (!AllOnlineApp.getAppConfig().isBuglyUpgradeAgent()) {
			CheckVersionService.startCheck(this.getApplicationContext());
		}

		launchState = -1;

		// Loads the stored credentials before any request goes out, because the mode-3 login in
		// callback sends cachedAccount and cachedPassword.
		loadCachedAccount();
		AllOnlineApp.isFromQqLogin = false;
		loginMode = StringUtils.getLoginMode();
		// Views are bound before any handler message can update skipButton.
		initViews();
		AppState.currentActivity = this;
		// The handler and the service callback are set up before cancelToast, which posts to the
		// handler and sends the domain request.
		handler = new ActivityHandler(this);
		requestService = ActivityService.getInstance(this);
		requestService.addCallback(this);
		Intent intent = getIntent();
		if (null != intent) {
			// Both extras are only forwarded to the screen opened next.
			startProgram = intent.getBooleanExtra("start_program", false);
			launchFromNotification = intent.getBooleanExtra("extra_launch_from_notification", false);
		}
		// 请求域名和广告，并设置超时
		this.cancelToast();
	}

	private void initViews() {
		adLayout = findViewById(R.id.ad_rl);
		adImage = (ImageView) findViewById(R.id.ad_iv);
		skipButton = (Button) findViewById(R.id.skip_btn);
		adImage.setOnClickListener(this);
		skipButton.setOnClickListener(this);
	}

	/**
	 * Takes the first stored account and decrypts its password. With no stored accounts,
	 * cachedAccount and cachedPassword keep their initial values.
	 */
	private void loadCachedAccount() {
		passwordCipher = new CryptoUtils2();
		accounts = new ArrayList<Account>();
		accounts.addAll(AllOnlineApp.mDb.getAccounts());
		if (null != accounts && accounts.size() > 0) {
			cachedAccount = accounts.get(0).account;
			cachedPassword = passwordCipher.decrypt("PASSWORD_KEY_PLACEHOLDER", accounts.get(0).password);
		}
	}

	private void requestAdver() {
		// The location is saved in AllOnlineApp, and the ad display and click reports reuse it
		// later.
		AllOnlineApp.adLat = AllOnlineApp.getCurrentLocation().getLatitude();
		AllOnlineApp.adLng = AllOnlineApp.getCurrentLocation().getLongitude();
		adverRequestId = requestService.requestAdvers(hashCode(), AllOnlineApp.screenWidth, AllOnlineApp.screenHeight,
				AllOnlineApp.adLat, AllOnlineApp.adLng, "AD_APP_ID_PLACEHOLDER");
	}

	/**
	 * Acts only before any navigation has happened. For each launch ad with a jump URL, and only
	 * when a domainAd is known, it reports the click, opens the ad target and closes this screen.
	 */
	private void onAdClicked() {
		if (navigationCount == 0 && null != AppState.advers) {
			for (Adver ad : AppState.advers) {
				if (ad.adverType == Adver.AdType.AdTypeLaunch && !StringUtils.isEmpty(ad.adverJpumpUrl)
						&& null != AllOnlineApp.sDomainAdd && !StringUtils.isEmpty(AllOnlineApp.sDomainAdd.domainAd)) {
					requestService.reportAdver(hashCode(), ad.adverId, ad.cityCode, AllOnlineApp.adLat, AllOnlineApp.adLng,
							"BAIDU", "BAIDU", 1);
					navigationCount++;// 防止多次回调
					AdverJumpUtil.open(this, ad, true);
					finish();
				}
			}
		}
	}

	/**
	 * Pending messages are removed so that no timeout or tick calls enterApp or touches views
	 * after destroy. The callback is removed so that later replies from the shared service skip
	 * this instance.
	 */
	@Override
	protected void onDestroy() {
		try {
			launchAdver = null;
			cancelPendingMessages();

			if (null != requestService)
				requestService.removeCallback(this);
			super.onDestroy();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Cleared after destroy, so a new instance of this screen may open the main tab again.
		started = false;
	}

	/**
	 * Uses {@link Handler#removeMessages(int)} for cancel messages which are
	 * not executed yet.
	 */
	private void cancelPendingMessages() {
		if (null != handler) {
			handler.removeMessages(adRequestMsgWhat);
			handler.removeMessages(timeoutMsgWhat);
			handler.removeMessages(countdownMsgWhat);
		}
	}

	/**
	 * The ad image opens the ad target. The skip button enters the app at once, and enterApp's
	 * guard makes a later timeout or countdown end do nothing.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ad_iv:
			onAdClicked();
			break;
		case R.id.skip_btn:
			enterApp();
			break;
		default:
			break;
		}
	}

	/**
	 * Sends the domain request only when the network is up, posts the ad request 1 s later when
	 * ads are enabled, and always posts a 4 s timeout. Example: offline, no domain reply arrives,
	 * the timeout calls enterApp with deviceListLoaded false, and the cached-login path runs.
	 */
	public void cancelToast() {
		// 请求域名
		if (NetworkUtil.isNetworkAvailable(this))
			domainRequestId = requestService.getDomain(hashCode(), "lite.server.example");
		// 请求广告
		if (StringUtils.isAdEnabled())
			handler.sendEmptyMessageDelayed(adRequestMsgWhat, 1000);
		handler.sendEmptyMessageDelayed(timeoutMsgWhat, 4000);
	}

	@Override
	public void callback(int requestId, Result result) {
		try {
			// Status -10 is treated as a network failure: the app is entered from cached state
			// right away and this screen closes.
			if (result.statusCode == -10) {
				Toast.makeText(this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
				loginWithCache(null, null, null);
				finish();
			} else if (null != result && result.statusCode == 1) {
				// The ad image download finished. The ad is shown with download off, so a file
				// that still cannot be read does not start another download.
				if (result.apiCode == 1513 && requestId == adDownloadRequestId) {
					showAdver(launchAdver, false);
				} else if (result.apiCode == 2570 && requestId == adverRequestId) {
					if (result.mResult != null) {
						AppState.advers = (ArrayList<Adver>) result.mResult;
						boolean containsLaunchAdver = false;
						for (Adver ad : AppState.advers) {
							if (!StringUtils.isEmpty(ad.adverUrl) && ad.adverType == Adver.AdType.AdTypeLaunch) {
								showAdver(ad, true);
								launchAdver = ad;
								containsLaunchAdver = true;
								break;
							}
						}
						hasAd = containsLaunchAdver;
					} else {
						// No ad list. If the device list is already in, onDeviceStatesLoaded
						// returned without entering because hasAd was still true, so the app is
						// entered here.
						hasAd = false;
						if (deviceListLoaded) {
							enterApp();
						}
					}
				} else if (result.apiCode == 2280 && requestId == domainRequestId) {
					applyDomain((DomainAdd) result.mResult);
					if (AllOnlineApp.sTime != 0 && !StringUtils.isEmpty(AllOnlineApp.sHost)) {
						if (!serverReady) {
							ServerChecker.check(BootActivity.this, BaseApiClient.buildBaseUrl(AllOnlineApp.sHttps, AllOnlineApp.sHost));
						}
						boolean rememberPassword = PrefsUtil.getBoolean("remember_pass", true);
						if (loginMode == 1 || !rememberPassword) {
							trialRequestId = requestService.loginTry(hashCode(), "体验用户");
						} else if (loginMode == 3) {
                            loginRequestId = requestService.login(hashCode(), cachedAccount, cachedPassword, "account",
                                    pushChannel, AllOnlineApp.sTime);
                        } else if (loginMode == 2 && !hasAd) {
                            enterApp();
                        }
					}
				} else if (result.apiCode == 1023 && trialRequestId == requestId) {
					// Trial login. The trial token provides the account name, and the
					// nearby-device query uses the token's position with a radius of 500.0.
					token = (Token) result.mResult;
					AllOnlineApp.sAccount = token.name;
					AllOnlineApp.sTarget = AllOnlineApp.sAccount;
					AllOnlineApp.sToken = token;

                    double[] pos = GeoUtil.getTokenPosition(token);
					displayName = "体验用户";
					trialDeviceRequestId = requestService.getNearbyDevices(this.hashCode(), AppState.maxLongitude,
							AppState.maxLatitude, AppState.minLongitude, AppState.minLatitude, pos[1],
							pos[0], 500.0, AllOnlineApp.sToken.access_token);
				} else if (result.apiCode == 1034 && trialDeviceRequestId == requestId) {
					ArrayList<Device> devices = (ArrayList<Device>) result.mResultTry;
					ArrayList<DeviceState> deviceStates = (ArrayList<DeviceState>) result.mResult;
					initDevicesAndSubAccounts(devices, null);
					onDeviceStatesLoaded(deviceStates);
				} else if (result.apiCode == 1001 && loginRequestId == requestId) {
					// Account login: QQ flags are cleared, login type and account are stored in
					// preferences, then sub-accounts are requested and the push channel is bound
					// with the new token.
					token = (Token) result.mResult;
					qqLoggedIn = false;
					AllOnlineApp.isFromQqLogin = false;
					AllOnlineApp.qqNickName = "";
					AllOnlineApp.sAccount = cachedAccount;
					AllOnlineApp.sTarget = AllOnlineApp.sAccount;
					AllOnlineApp.sToken = token;
					AllOnlineApp.loginType = token.loginType;
					PrefsUtil.put("loginTypeN", token.loginType);
					PrefsUtil.put("login_account", cachedAccount);
					AllOnlineApp.tryAccount = false;
					accountRequestId = requestService.getSubAccounts(hashCode(), token.access_token, cachedAccount, cachedAccount);
					if (AllOnlineApp.sToken != null) {
						requestService.bindChannel(hashCode(), AllOnlineApp.sToken.access_token,
								AllOnlineApp.channelId(this), AllOnlineApp.sAccount);
					}
				} else if (result.apiCode == 1002 && accountRequestId == requestId) {
					HashMap<String, Object> result1 = (HashMap<String, Object>) result.mResult;
					ArrayList<SubAccount> subAccts = (ArrayList<SubAccount>) result1
							.get("subAccounts");
					ArrayList<Device> devices = (ArrayList<Device>) result1.get("devices");
					if (AllOnlineApp.isBeyondLimit) {
						deviceManager.setSubAccounts(subAccts, "0");
						stateRequestId = requestService.getDevicesAndStates(hashCode(), AllOnlineApp.sAccount, AllOnlineApp.sAccount,
								AllOnlineApp.sToken.access_token, AppSettings.mapType);
					} else {
						initDevicesAndSubAccounts(devices, subAccts);
						deviceRequestId = requestService.getDeviceStates(hashCode(), AllOnlineApp.sAccount,
								AllOnlineApp.sAccount, AllOnlineApp.sToken.access_token, AppSettings.mapType);
					}
				} else if (result.apiCode == 1818 && stateRequestId == requestId) {
					HashMap<String, Object> result1 = (HashMap<String, Object>) result.mResult;
					ArrayList<Device> devices = (ArrayList<Device>) result1.get("devices");
					ArrayList<DeviceState> deviceStates = (ArrayList<DeviceState>) result1.get("states");
					initDevices(devices);
					onDeviceStatesLoaded(deviceStates);
				} else if (result.apiCode == 1005 && deviceRequestId == requestId) {
					ArrayList<DeviceState> deviceStates = (ArrayList<DeviceState>) result.mResult;
					onDeviceStatesLoaded(deviceStates);
				} else if (result.apiCode == 1022 && qqLoginRequestId == requestId) {
					// QQ login reply. It follows the account-login path but takes the account from
					// the token.
					token = (Token) result.mResult;
					AllOnlineApp.sAccount = token.account;
					AllOnlineApp.sTarget = AllOnlineApp.sAccount;
					AllOnlineApp.sToken = token;
					AllOnlineApp.tryAccount = false;
					accountRequestId = requestService.getSubAccounts(hashCode(), token.access_token, token.account, token.account);
				} else if (result.apiCode == 1021 && userInfoRequestId == requestId) {
					// A user-info reply leads on to the QQ login request.
					qqLoginRequestId = requestService.qqLogin(hashCode(), qqNickname, qqOpenId);
				}
			} else if (result.apiCode == 2570) {
				hasAd = false;
				if (deviceListLoaded) {
					enterApp();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * A reply with an empty main domain is ignored, so the previous host stays. Otherwise host,
	 * timestamp, https flag and the whole record are replaced together, and a non-zero sTime with
	 * a host counts as a known domain elsewhere.
	 */
	private void applyDomain(final DomainAdd update) {
		if (!StringUtils.isEmpty(update.domainMain)) {
			AllOnlineApp.sHost = update.domainMain;
			AllOnlineApp.sTime = update.timestamp;
			AllOnlineApp.sHttps = update.httpsFlag;
			AllOnlineApp.sDomainAdd = update;
		}
	}

	/**
	 * The ad image is stored in the app's private files under a name taken from its URL. When the
	 * file exists, the ad is shown, the countdown is set back to 3, the 4 s timeout is cancelled
	 * so only the countdown or skip leaves, and the display is reported. Otherwise the file is
	 * downloaded when download is true. Returns whether the ad is now showing.
	 */
	private boolean showAdver(Adver ad, boolean download) {
		boolean isShowing = false;
		if (ad != null) {
			String filename = DeviceUtils.getFileName(ad.adverUrl);
			File file = getFileStreamPath(filename);
			// 图片已下载则显示广告，否则按需下载
			if ((file == null || file.exists()) && file.isFile()) {
				adShown = true;
				// The memory cache is skipped so that a re-downloaded file with the same name is
				// read fresh.
				com.bumptech.glide.Glide.with(this).load(file).skipMemoryCache(true).centerCrop()
						.into(adImage);
				countdown = 3;
				skipButton.setText(getString(R.string.skip) + " " + countdown);
				adLayout.setVisibility(View.VISIBLE);
				handler.removeMessages(timeoutMsgWhat);
				handler.sendEmptyMessageDelayed(countdownMsgWhat, 1000);
				requestService.reportAdver(hashCode(), ad.adverId, ad.cityCode, AllOnlineApp.adLat, AllOnlineApp.adLng,
						"BAIDU", "BAIDU", 2);
				isShowing = true;
			} else {
				if (download)
					adDownloadRequestId = requestService.downloadFile(hashCode(), ad.adverUrl, filename);
			}
		}
		return isShowing;
	}

	/**
	 * Builds the root account with id and pid "0" and stores the device list under it.
	 * AllOnlineApp.sToken must already be set.
	 */
	private void initDevices(ArrayList<Device> devices) {
		SubAccount initialSubAccount = new SubAccount();
		initialSubAccount.id = "0";
		initialSubAccount.pid = "0";
		initialSubAccount.name = AllOnlineApp.sAccount;
		initialSubAccount.showname = AllOnlineApp.sToken.name;
		deviceManager.setRootAccount(initialSubAccount);

		// 更新登陆设备
		deviceManager.setDevices(initialSubAccount.id, devices);
	}

	/**
	 * Same root account as initDevices, plus sub-accounts placed under parent "0". The
	 * multiple-devices flag is true for a null list or more than one device. Example: one device
	 * gives false.
	 */
	private void initDevicesAndSubAccounts(ArrayList<Device> devices, ArrayList<SubAccount> subAccts) {
		SubAccount initialSubAccount = new SubAccount();
		initialSubAccount.id = "0";
		initialSubAccount.pid = "0";
		initialSubAccount.name = AllOnlineApp.sAccount;
		initialSubAccount.showname = AllOnlineApp.sToken.name;
		deviceManager.setRootAccount(initialSubAccount);

		// 更新子账号
		if (subAccts != null) {
			deviceManager.setSubAccounts(subAccts, "0");
		}

		deviceManager.setDevices(initialSubAccount.id, devices);

		deviceManager.setMultipleDevices(null == devices || devices.size() > 1);

	}

	/**
	 * Marks the device list loaded, applies and saves the states, writes the device-count flag for
	 * other processes, starts the widget update service when needed, and attaches each state to
	 * its device by imei. It enters the app only when no ad is pending or showing.
	 */
	private void onDeviceStatesLoaded(ArrayList<DeviceState> deviceStates) {
		deviceListLoaded = true;
		deviceManager.updateStates(deviceManager.getCurrentAccount().id, deviceStates);
		// Example: 150 devices store "0" and the widget gets full lists. 200 or more store "1" and
		// the widget gets only the flag.
		int iDeviceCnt = deviceManager.getDevices(deviceManager.getCurrentAccount().id).size();
		deviceManager.saveStates(deviceStates);
		SharedPreferences preferences = MultiprocessSharedPreferences.getSharedPreferences(this,
				"multi_process_property_file", Context.MODE_PRIVATE);
		if (null != preferences && iDeviceCnt < 200) {// 200是临界值，没超过是0，超过是1
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("key_list_preference_much_device", "0").commit();
		} else if (null != preferences) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("key_list_preference_much_device", "1").commit();
		}
		// 桌面小部件存在时启动其状态更新服务
		if (AppState.isWidgetAdded(this, WidgetProvider.class) && !AllOnlineApp.sAccount.equals("体验用户")) {
			Intent i = new Intent(this, WidgetUpdateStateService.class);
			i.putExtra("isLoginAgain", "1");
			if (null != preferences) {
				i.putExtra("selectedMap",
						preferences.getString("key_list_preference_map", "1"));
			} else {
				i.putExtra("selectedMap", "1");
			}
			i.putExtra("account", AllOnlineApp.sAccount);
			// The widget service receives the stored password and the token so it can log in again
			// on its own.
			i.putExtra("password", cachedPassword);
			i.putExtra("token", AllOnlineApp.sToken);
			if (iDeviceCnt < 200) {
				i.putExtra("isMuchDevice", "0");
				i.putExtra("DEVICES", deviceManager.getDevices(deviceManager.getCurrentAccount().id));
				i.putExtra("STATES", deviceManager.getStates(deviceManager.getCurrentAccount().id));
				i.putExtra("SUBACCOUNTS", deviceManager.getSubAccounts());
			} else
				i.putExtra("isMuchDevice", "1");
			startService(i);
		}
		if (deviceStates != null) {
			for (DeviceState state : deviceStates) {
				Device device = deviceManager.getDevice(state.imei);
				if (device != null)
					device.state = state;
			}
		}

		// With an ad present, the countdown or the skip button enters the app instead.
		if (!hasAd) {
			enterApp();
		}
	}

	/**
	 * Runs once. If the device list never arrived, modes 1 and 3 fall back to 2, so the timeout
	 * uses cached state. Mode 1 resets the map type and opens the main tab. Mode 2 re-reads the
	 * first stored account and passes its credentials, or nulls when either is empty. Mode 3 goes
	 * through enterPatternLock. The mode does not change after the fallback, so only one branch
	 * runs.
	 */
	private void enterApp() {
		if (navigationCount == 0) {
			navigationCount++;
			if (loginMode == 1 && !deviceListLoaded)
				loginMode = 2;
			if (loginMode == 3 && !deviceListLoaded)
				loginMode = 2;
			if (loginMode == 1) {
				AppSettings settings = AppSettings.getInstance(this);
				settings.setMapType(0);
				openMainTab(null);
				finish();
			}
			if (loginMode == 2) {
				passwordCipher = new CryptoUtils2();
				accounts = new ArrayList<Account>();
				accounts.addAll(AllOnlineApp.mDb.getAccounts());
				if (null != accounts && accounts.size() > 0) {
					String cacheAccount = accounts.get(0).account;
					String cachePassword = passwordCipher.decrypt("PASSWORD_KEY_PLACEHOLDER",
							accounts.get(0).password);
					if (StringUtils.isEmpty(cacheAccount) || StringUtils.isEmpty(cachePassword)) {
						loginWithCache(null, null, startProgram);
					} else {
						loginWithCache(cacheAccount, cachePassword, startProgram);
					}
				} else {
					loginWithCache(null, null, startProgram);
				}
				finish();
			}
			if (loginMode == 3) {
				enterPatternLock();
			}
		}
	}

	/**
	 * Saves the push credentials in AllOnlineApp for the background bind, which runs only if not
	 * yet bound. Stores token, account and password in preferences, so AllOnlineApp.sToken must
	 * not be null. Then it opens the main tab, or the pattern screen when the lock is switched on.
	 */
	private void enterPatternLock() {
		AllOnlineApp.pushAccount = cachedAccount;
		AllOnlineApp.pushPassword = cachedPassword;
		AllOnlineApp.pushUmeng = pushChannel;
		AllOnlineApp.pushLogin = true;
		if (!AllOnlineApp.isBindGpns)
			new Thread(bindGpnsTask).start();

		boolean patternLockToggle = PrefsUtil.getBoolean("pattern_lock_toggle", false);
		PrefsUtil.put("TOKEN", AllOnlineApp.sToken.access_token);
		PrefsUtil.put("ACCOUNT", AllOnlineApp.sAccount);
		PrefsUtil.put("PWD", AllOnlineApp.sPassword);
		if (!patternLockToggle) {
			openMainTab(startProgram);
		} else {
			Intent i = new Intent();
			i.setClass(this, ShowPatternPswdActivity.class);
			i.putExtra("come_from", "loading");
			i.putExtra("fromBoot", true);
			i.putExtra("start_program", startProgram);
			i.putExtra("extra_launch_from_notification", launchFromNotification);
			i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(i);
		}
		finish();
	}

	/**
	 * started stops the main tab from opening twice. start_program is added only for a non-null
	 * flag, and mode 1 passes null.
	 */
	private void openMainTab(Boolean startFlag) {
		// 防止重复进入主界面
		if (!started) {
			started = true;
			Intent i = new Intent();
			i.setClass(this, TabActionActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("fromBoot", true);
			if (null != startFlag)
				i.putExtra("start_program", startFlag);
			i.putExtra("extra_launch_from_notification", launchFromNotification);
			startActivity(i);
		}
	}

	/**
	 * Resets the location to the default and sets up the root account. The trial account goes
	 * straight to the main tab. Any other account is marked as logged in from cache and goes
	 * through enterPatternLock.
	 */
	private void loginWithCache(String cacheAccount, String cachePassword, Boolean startFlag) {
		GeoUtil.setLocation(GeoUtil.getDefaultLocation());

		SubAccount initialSubAccount = new SubAccount();
		initialSubAccount.id = "0";
		initialSubAccount.pid = "0";
		initialSubAccount.name = AllOnlineApp.sAccount;
		initialSubAccount.showname = AllOnlineApp.sToken.name;
		deviceManager.setRootAccount(initialSubAccount);

		if ("体验用户".equals(AllOnlineApp.sAccount))
			openMainTab(startFlag);
		else {
			AllOnlineApp.loginByCache = true;
			enterPatternLock();
		}
	}

	/**
	 * Runs off the main thread. It binds only when a domain is known and sets isBindGpns on
	 * success, so enterPatternLock does not start it again.
	 */
	Runnable bindGpnsTask = new Runnable() {
		@Override
		public void run() {

			if (AllOnlineApp.sTime != 0 && !StringUtils.isEmpty(AllOnlineApp.sHost)) {
				if (new GpnsBinder(BootActivity.this).bind(AllOnlineApp.pushAccount,
						AllOnlineApp.pushPassword, "account", AllOnlineApp.sUniqueID,
						AllOnlineApp.pushUmeng, AllOnlineApp.sTime))
					AllOnlineApp.isBindGpns = true;
			}
		}
	};

	boolean started = false;

	private boolean qqLoggedIn;

	/**
	 * On QQ authorisation, saves the openid to memory and preferences, sets the token on the
	 * shared Tencent instance, then fetches the user info.
	 */
	IUiListener qqLoginListener = new QqAuthListener() {
		@Override
		protected void onAuthSuccess(JSONObject values) {
			String opend = values.optString("openid");
			qqOpenId = opend;
			PrefsUtil.put("qqOpenID", qqOpenId);
			setQqToken(values);
			fetchQqUserInfo();
		}
	};

	/**
	 * Starts QQ authorisation when there is no valid session. Success continues in
	 * qqLoginListener.
	 */
	public void loginWithQq() {
		if (!tencentApi.isSessionValid())
			tencentApi.login(this, "all", qqLoginListener);
		else {
			tencentApi.logout(this);
			fetchQqUserInfo();
		}
	}

	String qqOpenId;
	private String qqNickname;
	private UserInfo qqUserInfo;
	private static Tencent tencentApi;
	/**
	 * Needs a valid Tencent session. On success it saves the nickname, flags the QQ login, and
	 * sends qqLogin when an openid and a host are known, otherwise it shows a toast. On error it
	 * still sends qqLogin with the openid. The reply is handled as api code 1022 in callback.
	 */
	final void fetchQqUserInfo() {
	    Tencent tencentQq = tencentApi;
		if (tencentQq != null && tencentQq.isSessionValid()) {
			IUiListener listener = new IUiListener() {

				@Override
				public void onError(UiError arg0) {
					try {
						if (!TextUtils.isEmpty(qqOpenId)
								&& !StringUtils.isEmpty(AllOnlineApp.sHost)) {
							AllOnlineApp.isFromQqLogin = true;
							qqLoginRequestId = requestService.qqLogin(hashCode(), qqNickname,
									qqOpenId);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

				@Override
				public void onCancel() {
				}

				@Override
				public void onComplete(Object arg0) {

					try {
						JSONObject jsonObject = new JSONObject(arg0.toString());
						String nickName = jsonObject.optString("nickname");
						qqNickname = nickName;
						qqLoggedIn = true;
						AllOnlineApp.isFromQqLogin = true;
						AllOnlineApp.qqNickName = qqNickname;
						if (!TextUtils.isEmpty(qqOpenId)
								&& !StringUtils.isEmpty(AllOnlineApp.sHost)) {
							qqLoginRequestId = requestService.qqLogin(hashCode(), qqNickname,
									qqOpenId);

					} else {
							Toast.makeText(BootActivity.this,"QQ登录未返回", Toast.LENGTH_SHORT).show();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
	};

			qqUserInfo = new UserInfo(BootActivity.this, tencentQq.getQQToken());
			qqUserInfo.getUserInfo(listener);

		}
	}

	/**
	 * Applies the token only when access token, expiry and openid are all non-empty.
	 * JSONObject.getString throws on a missing key, and that exception is dropped, so an
	 * incomplete response leaves the token as it was.
	 */
	public static void setQqToken(JSONObject values) {
		try {
			String accessToken = values.getString("access_token");
			String expires = values.getString("expires_in");
			String openId = values.getString("openid");
			if (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(expires) || TextUtils.isEmpty(openId))
				return;
			tencentApi.setAccessToken(accessToken, expires);
			tencentApi.setOpenId(openId);
		} catch (Exception e) {
		}
	}

	/**
	 * Holds the activity weakly so queued messages do not keep a destroyed activity alive.
	 * Messages that arrive after it is collected do nothing.
	 */
	private static class ActivityHandler extends Handler {

		private WeakReference<BootActivity> activityRef;

		public ActivityHandler(BootActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			BootActivity activity = activityRef.get();
			if (activity != null) {
				if (msg.what == activity.timeoutMsgWhat) {
					removeMessages(activity.timeoutMsgWhat);
					// 广告显示时由倒计时负责进入
					if (!activity.adShown)
						activity.enterApp();
				} else if (msg.what == activity.adRequestMsgWhat) {
					activity.requestAdver();
				} else if (msg.what == activity.countdownMsgWhat) {
					// Example: ticks at 1 s, 2 s and 3 s show 2, 1 and 0, and the last tick calls
					// enterApp, so an ad stays about three seconds unless skipped.
					activity.countdown--;
					if (activity.countdown > 0) {
						activity.skipButton.setText(activity.getString(R.string.skip) + " "
								+ activity.countdown);
						sendEmptyMessageDelayed(activity.countdownMsgWhat, 1000);
					} else {
						activity.skipButton.setText(activity.getString(R.string.skip) + " "
								+ activity.countdown);
						activity.enterApp();
					}
				}
			}
		}
	}

	/**
	 * Base QQ auth listener. It drops null or empty JSON responses and passes the rest to
	 * onAuthSuccess, which subclasses override. An error briefly shows a failure message in the
	 * progress dialog.
	 */
	class QqAuthListener implements IUiListener {
		@Override
		public void onComplete(Object response) {
			if (null == response) {
				return;
			}
			JSONObject jsonResponse = (JSONObject) response;
			if (null != jsonResponse && jsonResponse.length() == 0) {
				return;
			}
			onAuthSuccess((JSONObject) response);
		}

		protected void onAuthSuccess(JSONObject values) {

		}

		@Override
		public void onError(UiError e) {
			ProgressDialogUtil.show(BootActivity.this, "QQ授权登录失败");
			ProgressDialogUtil.dismiss();
		}

		@Override
		public void onCancel() {
			ProgressDialogUtil.dismiss();
		}
	}

}
