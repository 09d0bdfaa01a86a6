/*
 * Keeps a home-screen widget's device states current by polling a remote API from a background
 * thread and applying the replies. `handleIntent` reads the logout and many-device flags from
 * shared preferences. It then applies any command carried by the intent: re-login data, logout,
 * map choice, cache clear, fence on/off or manual refresh. Last, it restarts the polling thread.
 * `RefreshTask` looks up the API domain, logs in whenever device or state data is missing, and
 * otherwise requests batch states every interval. Replies arrive asynchronously in `onResult` and
 * are routed by API code and stored request ids, forming the chain domain, login, targets, then
 * states. State is shared with the rest of the app through static `AllOnlineApp` fields,
 * `AppState` flags and the `DeviceManager` singleton.
 */
package com.quavivio.app.all.appWidget;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.R;
import com.quavivio.app.all.bean.Account;
import com.quavivio.app.all.bean.Device;
import com.quavivio.app.all.bean.DeviceState;
import com.quavivio.app.all.bean.DomainAdd;
import com.quavivio.app.all.bean.SubAccount;
import com.quavivio.app.all.bean.Token;
import com.quavivio.app.all.AppState;
import com.quavivio.app.all.DeviceManager;
import com.quavivio.app.framework.app.Result;
import com.quavivio.app.framework.util.StringUtils;
import com.quavivio.app.framework.util.CacheUtils;
import com.quavivio.app.framework.util.CryptoUtils2;
import com.quavivio.app.framework.util.NetworkUtil;
import com.quavivio.app.framework.util.PrefsUtil;
import com.quavivio.app.util.AppSettings;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as the `ReverseGeocoder` listener, so every request made through `apiClient` reports back
 * to `onResult` with the id the request call returned.
 */
public class WidgetUpdateStateService extends Service implements ReverseGeocoder.GeocodeListener {

	private SharedPreferences prefs;

	private DeviceManager deviceStore;

	// polling thread
	private Thread pollThread;
	/**
	 * Poll interval in milliseconds, replaced by the configured value whenever that value is
	 * positive; a setting of 30 seconds gives 30000. A setting of 0 or less keeps the previous
	 * value.
	 */
	private static Integer refreshIntervalMs = 10000;
	/**
	 * Ids returned by the API calls and compared in `onResult` to tell which reply belongs to
	 * which request; they are static, so they are shared across service instances.
	 */
	private static int stateRequestId, loginRequestId, accountRequestId;

	// credentials used for the automatic login
	private String account = "", password = "";

	// request id of the domain lookup
	private int hostRequestId;

	/**
	 * Registered in `initServices` and unregistered in `onDestroy`.
	 */
	private ScreenBroadcastReceiver screenReceiver;

	// fence request id -> on/off
	private HashMap<Integer, Integer> pendingFenceRequests;
	/**
	 * `deviceListRequestId` gates the handling of code 1818 replies in `onResult`.
	 */
	private static int deviceRequestId, deviceListRequestId;
	/**
	 * Posted from the fence thread so that the invalid-devices toast is shown on the handler's
	 * thread instead of the worker thread.
	 */
	private static final int MSG_INVALID_DEVICES = 100;

	// widget refresh
	private boolean manualRefresh = false;

	/**
	 * Created and started in `initServices` and stopped in `onDestroy`.
	 */
	protected static ReverseGeocoder apiClient;

	private WidgetHandler messageHandler;

	@Override
	public IBinder onBind(Intent intent) {
		// Returns no binder, so the service can only be started, never bound.
		return null;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Holds devices, states and sub-accounts for the whole app; every replace helper below
		// clears it first.
		deviceStore = DeviceManager.getInstance();
		initServices();

	}

	private void initServices() {
		// All setup shares one try block, so an exception skips the remaining steps; this is why
		// `prefs` is null-checked wherever it is read.
		try {

			pendingFenceRequests = new HashMap<Integer, Integer>();
			messageHandler = new WidgetHandler(this);

			// register screen receiver
			registerScreenReceiver();

			// Opens the preference file that holds the logout, many-device, account, password and
			// map keys read throughout this class.
			prefs = MultiprocessSharedPreferences.getSharedPreferences(this, "multi_process_property_file", Context.MODE_PRIVATE);

			// The service is passed both as the `Context` and as the listener that receives
			// results.
			apiClient = new ReverseGeocoder(this, this);
			apiClient.start();

			// The setting is in seconds and is converted to milliseconds.
			int inSec = AppSettings.getInstance(this).getRefreshInterval();
			if (inSec > 0) {
				refreshIntervalMs = (int) inSec * 1000;
			}

		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void registerScreenReceiver() {
		screenReceiver = new ScreenBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		registerReceiver(screenReceiver, filter);
	}

	private void unregisterScreenReceiver() {
		unregisterReceiver(screenReceiver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {

			// If unregistering throws, the rest of the cleanup in this try block is skipped.
			unregisterScreenReceiver();

			if (apiClient != null) {
				apiClient.stop();
			}

			if (pollThread != null) {
				// Interrupting makes the loop's next `Thread.sleep` throw, which `RefreshTask`
				// catches, ending the loop.
				pollThread.interrupt();
				pollThread = null;
			}

			pendingFenceRequests.clear();
			pendingFenceRequests = null;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	// handle the intent, then restart the polling thread
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The command is handled on the calling thread before the base class supplies the return
		// value.
		handleIntent(intent, startId);
		return super.onStartCommand(intent, START_STICKY, startId);
	}

	void handleIntent(Intent intent, int startId) {

		// The preference flags are read before the intent is checked, so a null intent, as Android
		// delivers when restarting a sticky service, still updates `muchDevice` and restarts
		// polling.
		try {

			String logout = "0", isMuchDevice = "0";
			if (prefs != null) {

				logout = prefs.getString("key_list_preference_logout", "0");

				isMuchDevice = prefs.getString("key_list_preference_much_device", "0");
			}

			// With many-device `"1"` and logout `"0"`, the widget gets code 8 and
			// `AppState.muchDevice` becomes true. The polling loop condition then fails on its
			// first check.
			if (isMuchDevice != null && isMuchDevice.equals("1")) {
				AppState.muchDevice = true;
				if (logout.equals("0")) {
					AppState.updateWidget(this, 8);
				}

			}
			else {
				AppState.muchDevice = false;
			}

			if (intent != null) {
				String loginAgain = intent.getStringExtra("isLoginAgain");
				// Re-login path: adopts the account and token sent by the caller, persists the
				// credentials and clears the logout flag.
				if (loginAgain != null && loginAgain.equals("1")) {

					String account = intent.getStringExtra("account");
					if (!StringUtils.isEmpty(account)) {
						// sometimes the account field maybe null, just update
						// the field when account is valid
						AllOnlineApp.sAccount = account;

					}
					Token ttoken = (Token) intent.getSerializableExtra("token");
					if (ttoken != null) {
						AllOnlineApp.sToken = ttoken;
					}

					String tpassword = intent.getStringExtra("password");

					// encrypt the password before storing it
					CryptoUtils2 crypt = new CryptoUtils2();
					// The password is stored only in encrypted form; `loginAccount` decrypts it
					// with the same key before use.
					tpassword = crypt.encrypt("crypt-key-placeholder", tpassword);

					if (prefs != null) {
						prefs.edit().putString("key_list_preference_account", account).commit();
						prefs.edit().putString("key_list_preference_password", tpassword).commit();

						// Resetting the logout flag to `"0"` lets `RefreshTask` resume polling
						// instead of showing code 1.
						prefs.edit().putString("key_list_preference_logout", "0").commit();
					}

					AppState.refreshStopped = false;
					// Empties the store first. If no `isMuchDevice` extra follows, the store stays
					// empty, so the next poll finds zero devices and logs in again.
					replaceAccountData(null, null, null);

					String isMuchDeviceTmp = intent.getStringExtra("isMuchDevice");
					if (isMuchDeviceTmp != null) {
						if (isMuchDeviceTmp.equals("1")) {
							AppState.muchDevice = true;
							AppState.updateWidget(this, 8);

						}
						else if (isMuchDeviceTmp.equals("0")) {
							// For `"0"` the caller supplies devices, states and sub-accounts
							// directly, and they replace the emptied store.
							AppState.muchDevice = false;

							ArrayList<Device> devicess = (ArrayList<Device>) intent.getSerializableExtra("DEVICES");

							ArrayList<DeviceState> states = (ArrayList<DeviceState>) intent
									.getSerializableExtra("STATES");

							ArrayList<SubAccount> subAccounts = (ArrayList<SubAccount>) intent
									.getSerializableExtra("SUBACCOUNTS");

							replaceAccountData(subAccounts, devicess, states);

							// Resets the selection to the first device, the index used by the
							// fence and selected-device requests.
							AppState.currentDeviceIndex = 0;

							if (deviceStore.getDeviceCount() == 0) {
								AppState.updateWidget(this, 3);
								AppState.noDevices = true;

							}
							else {
								AppState.updateWidget(this, 0);
								AppState.noDevices = false;
							}

						}

					}
				}

				String map = intent.getStringExtra("selectedMap");
				if (map != null && prefs != null) {
					prefs.edit().putString("key_list_preference_map", map).commit();
				}

				String logoutTemp = intent.getStringExtra("isLogout");

				// Logout path: clears the static session and the device store, then sets the
				// logout flag to `"1"`. `RefreshTask` then shows code 1 instead of polling.
				if (logoutTemp != null && logoutTemp.equals("1")) {

					AllOnlineApp.sAccount = null;
					AllOnlineApp.sToken = null;

					deviceStore.clear();
					AppState.currentDeviceIndex = 0;

					if (prefs != null) {
						prefs.edit().putString("key_list_preference_logout", "1").commit();
					}

					// stop service
					stopService(new Intent(this, WidgetUpdateStateService.class));
					stopService(new Intent(this, WidgetUpdateStateService.class));

					AppState.updateWidget(this, 1);
				}

				String clean = intent.getStringExtra("isClean");
				if (clean != null && clean.equals("1")) {
					CacheUtils.clearCache(getApplicationContext(), new String[0]);
				}

				// Re-read on every command, so a changed setting applies to the polling thread
				// started below.
				int inSec = AppSettings.getInstance(this).getRefreshInterval();
				if (inSec > 0) {
					refreshIntervalMs = (int) inSec * 1000;
				}

				String openFence = intent.getStringExtra("isOpenFence");
				if (openFence != null) {
					if (openFence.equals("1")) {
						sendFenceCommand(1);

					}
					else if (openFence.equals("0")) {
						sendFenceCommand(0);
					}
				}

				String refresh = intent.getStringExtra("manualRefresh");
				// Only arms the toast; the refresh itself is the immediate first pass of the new
				// polling thread.
				if (refresh != null && refresh.equals("1")) {
					manualRefresh = true;

				}
			}

			// Stops any previous loop before starting a new one, so every command restarts polling
			// with an immediate pass. The old thread ends at its next sleep, which throws once it
			// has been interrupted.
			if (pollThread != null) {
				pollThread.interrupt();
				pollThread = null;
			}

			pollThread = new Thread(new RefreshTask());
			pollThread.start();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces all account data. `getCurrentAccount()` is read after `setSubAccounts`, so the id
	 * used for the states and devices comes from the store as it stands after the new sub-accounts
	 * are set. With all-null arguments this amounts to a reset.
	 */
	private void replaceAccountData(ArrayList<SubAccount> subAccounts, ArrayList<Device> devices,
			ArrayList<DeviceState> states) {

		deviceStore.clear();

		deviceStore.setSubAccounts(subAccounts, "0");
		deviceStore.updateStates(deviceStore.getCurrentAccount().id, states);

		deviceStore.setDevices(deviceStore.getCurrentAccount().id, devices);

	}

	/**
	 * Requests the API domain only while no host and timestamp are known. The reply with the
	 * matching `hostRequestId` fills them in, after which this method does nothing.
	 */
	private void requestHostDomain() {
		if (AllOnlineApp.sTime == 0L || StringUtils.isEmpty(AllOnlineApp.sHost)) {

			hostRequestId = apiClient.requestDomains("api.example");
		}
	}

	/**
	 * Credentials saved in preferences come first. If either is empty, the first database account
	 * is used, and its password is decrypted with a separate key.
	 */
	private void loginAccount() {
		try {
			CryptoUtils2 crypt = new CryptoUtils2();

			ArrayList<Account> accounts = new ArrayList<Account>();
			accounts.addAll(AllOnlineApp.mDb.getAccounts());

			String tempAccount = "", tempPassword = "";
			if (prefs != null) {
				tempAccount = prefs.getString("key_list_preference_account", "");
				tempPassword = prefs.getString("key_list_preference_password", "");
			}

			tempPassword = crypt.decrypt("crypt-key-placeholder", tempPassword);

			// The chosen account name is kept in the `account` field because the login reply
			// handler copies it into `AllOnlineApp.sAccount`.
			account = null;
			password = null;
			if (StringUtils.isEmpty(tempAccount) || StringUtils.isEmpty(tempPassword)) {
				if (accounts != null && accounts.size() > 0) {
					account = accounts.get(0).account;
					password = crypt.decrypt("PASSWORD_KEY_PLACEHOLDER", accounts.get(0).password);
				}
			}
			else {
				account = tempAccount;
				password = tempPassword;
			}

			if ((!StringUtils.isEmpty(account)) && (!StringUtils.isEmpty(password))) {

				// Before the domain is known no login is sent; a later poll retries once
				// `requestHostDomain`'s reply has set the host.
				if (AllOnlineApp.sTime == 0L || StringUtils.isEmpty(AllOnlineApp.sHost)) {
				}
				else {
					loginRequestId = apiClient.login(account, password, "account", "gpns",
							AllOnlineApp.sTime);
					AppState.updateWidget(this, 4);
				}
			}
			else {

				// Without usable credentials, the widget gets code 1 and no request is made.
				AppState.updateWidget(this, 1);
			}

		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on its own thread because it waits for the API client in 100 ms steps. It then sends a
	 * fence request for the selected device and records the request id with its on/off value, so
	 * the code 1009 reply can choose the matching toast.
	 */
	private void sendFenceCommand(final int onOff) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					while (true) {
						if (apiClient.isReady()) {
							break;
						}
						Thread.sleep(100);
					}

					// The index is checked against the current device count because currentDeviceIndex
					// is shared state and the store may have been cleared since it was set.
					if (AppState.currentDeviceIndex >= 0 && AppState.currentDeviceIndex < deviceStore.getDeviceCount()) {
						Device temp = (Device) deviceStore.getDevices().get(AppState.currentDeviceIndex);
						if (temp == null) {
							messageHandler.sendEmptyMessage(MSG_INVALID_DEVICES);
							return;
						}
						else {
							Device c = deviceStore.getDevice(temp.imei);
							// A missing device or state, or a state code of 3 or 4, stops the
							// command and shows the invalid-devices toast.
							if (c == null || c.state == null || c.state.getState() == 3 || c.state.getState() == 4) {
								messageHandler.sendEmptyMessage(MSG_INVALID_DEVICES);
								return;
							}
							else {
								// fence centred on the device, radius 200
								String temps = c.state.lat + "," + c.state.lng + "," + String.valueOf(200);
								int fence = apiClient.geofenceCommand(AllOnlineApp.sToken.access_token,
										1, temps, onOff, AllOnlineApp.sAccount,
										AppSettings.mapType, c.imei);
								pendingFenceRequests.put(fence, onOff);
							}
						}
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Requests the state of the selected device alone, after the same bounds check and IMEI lookup
	 * as the fence command.
	 */
	private void requestSelectedDeviceState() {
		if (AppState.currentDeviceIndex >= 0 && AppState.currentDeviceIndex < deviceStore.getDeviceCount()) {
			Device temp = (Device) deviceStore.getDevices().get(AppState.currentDeviceIndex);
			if (temp != null) {
				Device c = deviceStore.getDevice(temp.imei);
				if (c != null) {
					deviceRequestId = apiClient.requestDeviceStates(new String[] { c.imei }, AllOnlineApp.sAccount,
							AllOnlineApp.sToken.access_token, AppSettings.mapType);
				}
			}
		}
	}

	// polls device states while a widget is shown
	class RefreshTask implements Runnable {
		@Override
		public void run() {
			try {
				while (AppState.isWidgetAdded(WidgetUpdateStateService.this, WidgetProvider.class) && !AppState.refreshStopped
						&& !AppState.noDevices && !AppState.muchDevice) {

					String logout = "0";
					if (prefs != null) {
						logout = prefs.getString("key_list_preference_logout", "0");
					}

					if (logout.equals("0")) {

						if (NetworkUtil.isNetworkAvailable(WidgetUpdateStateService.this)) {

							requestHostDomain();

							// Missing devices, account, token or states mean the session is
							// incomplete. The store is reset and login is redone, and the reply
							// chain of codes 1001, 1002 and 1005 refills it.
							if (deviceStore.getDeviceCount() == 0 || StringUtils.isEmpty(AllOnlineApp.sAccount)
									|| AllOnlineApp.sToken == null || deviceStore.getStateCount() == 0) {

								replaceAccountData(null, null, null);

								while (true) {
									if (apiClient.isReady()) {
										break;
									}
									Thread.sleep(100);
								}

								loginAccount();
							}
							else {
								while (true) {
									if (apiClient.isReady()) {
										break;
									}
									Thread.sleep(100);
								}

								// The batch request needs a known host; until then the pass only
								// waits for the next interval.
								if (!StringUtils.isEmpty(AllOnlineApp.sHost))
									stateRequestId = apiClient.requestStatesBatch(AllOnlineApp.sAccount, AllOnlineApp.sAccount,
											AllOnlineApp.sToken.access_token, AppSettings.mapType);
							}
						}
						else {
							// Without a network connection no request is made and the widget gets
							// code 5.
							AppState.updateWidget(WidgetUpdateStateService.this, 5);
						}
					}
					else {
						AppState.updateWidget(WidgetUpdateStateService.this, 1);
					}
					Thread.sleep(refreshIntervalMs);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Left empty because readiness is checked by polling `apiClient.isReady()` before each
	 * request.
	 */
	@Override
	public void onReady() {

	}

	@Override
	public void onResult(int requestId, Result result) {

		try {
			// Code 1009 replies get past this check even when they failed, so a failed fence
			// command can still show the server's error message.
			if (result.statusCode == 1 || result.apiCode == 1009) {
				if (result.apiCode == 2280 && requestId == hostRequestId) {
					DomainAdd add = (DomainAdd) result.mResult;
					if (!StringUtils.isEmpty(add.domainMain)) {

						// The domain is adopted only while still unset, so a duplicate reply
						// cannot replace a host already in use.
						if (AllOnlineApp.sTime == 0L || StringUtils.isEmpty(AllOnlineApp.sHost)) {
							AllOnlineApp.sHost = add.domainMain;
							AllOnlineApp.sTime = add.timestamp;
							AllOnlineApp.sHttps = add.httpsFlag;

							AllOnlineApp.sDomainAdd = add;
						}
					}
				}
				else if (result.apiCode == 1005 && stateRequestId == requestId) {
					// The batch replaces each known device's state but carries over the previous
					// address and old coordinates. A device with no previous state gets an empty
					// address and 0,0. States for IMEIs not in the store are skipped.
					ArrayList<DeviceState> states = (ArrayList<DeviceState>) result.mResult;
					// save state
					deviceStore.saveStates(states);

					// update device state
					for (DeviceState deviceState : states) {
						if (deviceState != null) {
							Device d = deviceStore.getDevice(deviceState.imei);
							if (d == null) {
								continue;
							}
							else {
								String oldDeviceStateAddress = "";
								double oldLat = 0, oldLng = 0;
								if (d.state != null) {
									oldDeviceStateAddress = d.state.address;
									oldLat = d.state.oldLat;
									oldLng = d.state.oldLng;
								}

								d.state = deviceState;
								d.state.address = oldDeviceStateAddress;
								d.state.oldLat = oldLat;
								d.state.oldLng = oldLng;
							}
						}
					}

					AppState.updateWidget(this, 0);

					if (manualRefresh) {
						manualRefresh = false;
						Toast.makeText(this, getString(R.string.refresh_success), Toast.LENGTH_SHORT).show();
					}

				}
				else if (result.apiCode == 1003) {
					// Only the first state in the list is applied. The reply is not compared with
					// `deviceRequestId`.
					ArrayList<DeviceState> states = (ArrayList<DeviceState>) result.mResult;
					if (states != null && states.size() > 0) {
						DeviceState temp = states.get(0);
						// update device state
						if (temp != null) {
							Device d = deviceStore.getDevice(temp.imei);
							if (d == null) {

							}
							else {
								String oldDeviceStateAddress = "";
								double oldLat = 0, oldLng = 0;
								if (d.state != null) {
									oldDeviceStateAddress = d.state.address;
									oldLat = d.state.oldLat;
									oldLng = d.state.oldLng;
								}
								d.state = temp;
								d.state.address = oldDeviceStateAddress;
								d.state.oldLat = oldLat;
								d.state.oldLng = oldLng;

								AppState.updateWidget(WidgetUpdateStateService.this, 0);
							}
						}
					}

				}
				else if (result.apiCode == 1001 && loginRequestId == requestId) {

					// Login succeeded: the session is stored in the static fields and the login
					// type persisted, then the account's devices are requested with the new token.
					Token token = (Token) result.mResult;
					AllOnlineApp.isFromQqLogin = false;
					AllOnlineApp.qqNickName = "";
					AllOnlineApp.sAccount = account;
					AllOnlineApp.sTarget = AllOnlineApp.sAccount;
					AllOnlineApp.sToken = token;

					AllOnlineApp.loginType = token.loginType;
					PrefsUtil.put("loginTypeN", token.loginType);

					AppState.updateWidget(this, 4);

					accountRequestId = apiClient.requestTargets(token.access_token, account, account);
				}
				else if (result.apiCode == 1002 && accountRequestId == requestId) {

					// Replaces devices and sub-accounts. An empty list gives code 3 and sets
					// `noDevices`, which ends the polling loop at its next check; otherwise batch
					// states are requested right away.
					AppState.currentDeviceIndex = 0;

					HashMap<String, ArrayList<?>> temp = new HashMap<String, ArrayList<?>>();
					temp = (HashMap<String, ArrayList<?>>) result.mResult;

					ArrayList<Device> devices = (ArrayList<Device>) temp.get("devices");
					ArrayList<SubAccount> subAccounts = (ArrayList<SubAccount>) temp.get("subAccounts");
					replaceDevicesAndSubAccounts(devices, subAccounts);

					if (deviceStore.getDeviceCount() == 0) {
						AppState.updateWidget(this, 3);

						AppState.noDevices = true;
					}
					else {

						stateRequestId = apiClient.requestStatesBatch(AllOnlineApp.sAccount, AllOnlineApp.sAccount,
								AllOnlineApp.sToken.access_token, AppSettings.mapType);

						AppState.noDevices = false;
					}
				}
				else if (result.apiCode == 1009) {
					if (result.statusCode != 1) {
						Toast.makeText(this, result.errorMessage, Toast.LENGTH_SHORT).show();
					}

					else {
						// A request id missing from the map shows no toast; the entry is removed
						// whatever the outcome.
						Integer onOffTmp = pendingFenceRequests.get(requestId);
						if (onOffTmp != null) {
							if (onOffTmp.intValue() == 1) {
								Toast.makeText(this, getString(R.string.add_fence_success), Toast.LENGTH_SHORT).show();
							}
							else if (onOffTmp.intValue() == 0) {
								Toast.makeText(this, getString(R.string.delete_fence_success), Toast.LENGTH_SHORT)
										.show();
							}
						}

					}
					pendingFenceRequests.remove(requestId);
				}
				else if (result.apiCode == 1818 && deviceListRequestId == requestId) {
					HashMap<String, ArrayList<?>> temp = new HashMap<String, ArrayList<?>>();
					temp = (HashMap<String, ArrayList<?>>) result.mResult;
					
					ArrayList<Device> devices = (ArrayList<Device>) temp.get("devices");
					ArrayList<DeviceState> states = (ArrayList<DeviceState>) temp.get("states");
					
					// Like the batch reply, except the device list is replaced before the states
					// are saved and applied.
					replaceDevices(devices);
					deviceStore.saveStates(states);

					// update device state
					for (DeviceState deviceState : states) {
						if (deviceState != null) {
							Device d = deviceStore.getDevice(deviceState.imei);
							if (d == null) {
								continue;
							}
							else {
								String oldDeviceStateAddress = "";
								double oldLat = 0, oldLng = 0;
								if (d.state != null) {
									oldDeviceStateAddress = d.state.address;
									oldLat = d.state.oldLat;
									oldLng = d.state.oldLng;
								}

								d.state = deviceState;
								d.state.address = oldDeviceStateAddress;
								d.state.oldLat = oldLat;
								d.state.oldLng = oldLng;
							}
						}
					}

					AppState.updateWidget(this, 0);

					if (manualRefresh) {
						manualRefresh = false;
						Toast.makeText(this, getString(R.string.refresh_success), Toast.LENGTH_SHORT).show();
					}
					
				}
				
			}
			else {
				// A status of 10006 triggers a domain check when a network is available, followed
				// by a new login.
				if (result.statusCode == 10006) {
					if (NetworkUtil.isNetworkAvailable(WidgetUpdateStateService.this)) {
						requestHostDomain();
					}

					loginAccount();
				}
			}

		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clears the store, then loads the sub-accounts under `"0"` and the devices from the targets
	 * reply.
	 */
	private void replaceDevicesAndSubAccounts(ArrayList<Device> devices, ArrayList<SubAccount> subAccounts) {

		deviceStore.clear();

		deviceStore.setSubAccounts(subAccounts, "0");
		deviceStore.saveDevices(devices);

	}

	/**
	 * Clears the store, including sub-accounts, and keeps only the given devices.
	 */
	private void replaceDevices(ArrayList<Device> devices) {

		deviceStore.clear();

		deviceStore.saveDevices(devices);

	}

	/**
	 * Holds the service through a weak reference, so a queued message does not keep a destroyed
	 * service alive; messages arriving after it is gone are dropped.
	 */
	private static class WidgetHandler extends Handler {

		WeakReference<WidgetUpdateStateService> serviceRef;

		public WidgetHandler(WidgetUpdateStateService service) {
			serviceRef = new WeakReference<WidgetUpdateStateService>(service);
		}

		@Override
		public void handleMessage(Message msg) {
			WidgetUpdateStateService service = serviceRef.get();
			if (service == null) {
				return;
			}
			switch (msg.what) {
			case MSG_INVALID_DEVICES:
				Toast.makeText(service, service.getString(R.string.invalid_devices), Toast.LENGTH_SHORT).show();
				break;
			default:
				break;

			}
		}

	}

}
