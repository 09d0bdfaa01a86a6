/*
 * Shows the community account settings as a list of typed rows and handles the editable ones: the
 * avatar, text fields edited in other activities, and a login row. onCreate builds the rows with
 * onAfterResume and binds them with onAfterCreate. onItemClick remembers the tapped row and its
 * holder so later results can update that row in place. An avatar change runs as a chain: camera
 * or album pick, crop into a cache file, upload, then save the returned path. Each step is started
 * from onActivityResult or callback and matched by its stored request id.
 */
package com.quavivio.app.all.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.R;
import com.quavivio.app.all.adapter.AccountSettingAdapter;
import com.quavivio.app.all.bean.CommunityAccountBean;
import com.quavivio.app.all.bean.TextSet;
import com.quavivio.app.all.dialog.OngoingDialog;
import com.quavivio.app.all.log.ErrorLogger;
import com.quavivio.app.all.service.UserInfoStore;
import com.quavivio.app.framework.app.ActivityStateManager;
import com.quavivio.app.framework.app.Result;
import com.quavivio.app.framework.util.PopupListUtil;
import com.quavivio.app.framework.util.PrefsUtil;
import com.quavivio.app.framework.util.SessionCleaner;
import com.quavivio.app.framework.util.StringUtils;
import com.quavivio.app.framework.widget.LoadingDialog;
import com.quavivio.app.newbusiness.model.response.CommunityImageInfo;
import com.quavivio.app.newbusiness.model.response.CommunityUser;
import com.quavivio.app.util.GeoUtil;
import com.quavivio.app.util.ImageCropUtil;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chatui.DemoHelper;
import com.hyphenate.chatui.db.DemoDBManager;
import com.muzhi.camerasdk.PhotoPickActivity;
import com.muzhi.camerasdk.model.CameraSdkParameterInfo;
import com.muzhi.camerasdk.utils.FileUtils;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements both the adapter's row-click listener and the ongoing dialog's dismiss listener, so
 * row taps and the avatar progress dialog both report back to this activity.
 */
public class CommunityAccountSettingActivity extends BaseCommunityActivity implements AccountSettingAdapter.ItemClickListener, OngoingDialog.OngoingDialogListener {

	private static final String TAG = CommunityAccountSettingActivity.class.getSimpleName();

	/**
	 * Rows shown by the adapter. onAfterResume builds a new list each time it runs, so
	 * onAfterCreate must follow to hand that list to a new adapter.
	 */
	private List<CommunityAccountBean> accountItems;

	private ListView listView;
	private AccountSettingAdapter adapter;
	/**
	 * Id of the pending community login request; callback compares it with reqId to pick out the
	 * login reply.
	 */
	private int requestId;
	/**
	 * Read from the user in initViews and set again by the login reply. It decides whether the
	 * login row (type 10) is added, and it is passed to each editable row.
	 */
	private boolean isLoggedIn;
	private CommunityUser user;

	/**
	 * Loading dialog shown while the unbind request runs; callback dismisses it on any reply if it
	 * is showing.
	 */
	private LoadingDialog progressDialog4;

	/**
	 * Set to -1 when the loading dialog is cancelled or times out, so a late reply no longer
	 * matches.
	 */
	private int unbindQqRequestId;
	/**
	 * Target file for the cropped avatar. Each crop gets a freshly named file, and onBackPressed
	 * deletes it.
	 */
	private Uri avatarCacheUri;
	/**
	 * Both avatar request ids are reset to -1 in onOngoingDismiss, so replies that arrive after
	 * the dialog closes are ignored.
	 */
	private int avatarUploadRequestId;
	/**
	 * Full address (domain plus path) kept between the upload reply and the save reply, because
	 * the save reply carries no address of its own.
	 */
	private String avatarUrl;
	private int avatarSaveRequestId;
	/**
	 * Read from preferences in onCreate, with an empty default, and sent with the unbind request.
	 */
	private String qqOpenId;
	/**
	 * Output file handed to the camera app; handleCameraResult either crops it or deletes it.
	 */
	private File cameraTempFile;

	/**
	 * Holder and row of the last tap. Result handlers and callback update and refresh this row, so
	 * they rely on a tap having come first.
	 */
	private AccountSettingAdapter.ItemHolder itemHolder;
	private CommunityAccountBean clickedItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Order matters: the rows are built before the adapter is made from them. Building them
		// reads user and isLoggedIn, which initViews assigns, so initViews must already have run.
		onListEmpty();
		onAfterResume();
		onAfterCreate();
		qqOpenId = PrefsUtil.getString("qqOpenID", "");
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Deletes the crop target file if one was ever created on this screen.
		if (avatarCacheUri != null) {
			new File(avatarCacheUri.getPath()).delete();
		}
	}

	@Override
	protected int cancelToast() {
		// Supplies the layout resource for this screen.
		return R.layout.community_activity_account_setting_layout;
	}

	@Override
	protected void initViews() {
		super.initViews();
		listView = (ListView) findViewById(android.R.id.list);
		user = AllOnlineApp.getCommunityUser();
		isLoggedIn = user.isLogin();
	}

	@Override
	protected void onViewsBound() {
		super.onViewsBound();
		backButton.setVisibility(View.VISIBLE);
		titleView.setText(R.string.community_account_setting_title);
		optionView.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onAfterResume() {
		super.onAfterResume();
		accountItems = new ArrayList<CommunityAccountBean>();
		CommunityAccountBean item;

		// The login row (type 10) is added only while not logged in; tapping it sends the
		// community login request.
		if (!isLoggedIn) {
			item = new CommunityAccountBean(10, true);
			accountItems.add(item);
		}

		// Rows of types 4, 7 and 8 get no tip or target, and onItemClick has no case for them, so
		// tapping one does nothing.
		item = new CommunityAccountBean(4);
		accountItems.add(item);

		item = new CommunityAccountBean(8);
		accountItems.add(item);

		// item for avatar
		item = new CommunityAccountBean(1, isLoggedIn);
		// Type 1 is the avatar row; tapping it opens the camera/album picker rather than another
		// activity.
		item.setTip(getString(R.string.account_setting_item_avatar_tip));
		item.setIconPath(user.getImg());
		accountItems.add(item);

		item = new CommunityAccountBean(8);
		accountItems.add(item);

		item = new CommunityAccountBean(8);
		accountItems.add(item);

		// item for nickname
		item = new CommunityAccountBean(2, isLoggedIn);
		// Type 2 rows open their activity class with the current description and take the edited
		// value back through handleSettingResult.
		item.setTip(getString(R.string.account_setting_item_nickname_tip));
		item.setDesc(user.getName());
		item.setActivityClass(CommunityChooseNicknameActivity.class);
		accountItems.add(item);

		item = new CommunityAccountBean(7);
		accountItems.add(item);

		// The phone row is added only when sAccount equals exactly this string.
		if ("体验用户".equals(AllOnlineApp.sAccount)) {
			// item for phone number
			item = new CommunityAccountBean(2, isLoggedIn);
			item.setTip(getString(R.string.bindphone_phonenum));
			String tel = StringUtils.getTel(currentActivity, AllOnlineApp.getCommunityUser().getTel());
			// An 11-character value starting with 1, such as "12345678901", counts as a bound
			// number and opens the rebind screen. Any other value opens the bind screen.
			if (tel.length() == 11 && tel.startsWith("1")) {
				item.setActivityClass(CommunityRebindPhoneActivity.class);
			} else {
				item.setActivityClass(CommunityBindPhoneActivity.class);
			}
			item.setDesc(tel);
			accountItems.add(item);
			item = new CommunityAccountBean(7);
			accountItems.add(item);
		}

		// item for gender
		item = new CommunityAccountBean(2, isLoggedIn);
		item.setTip(getString(R.string.account_setting_item_gender_tip));
		item.setDesc(StringUtils.getSexText(currentActivity, user.getSex()));
		item.setActivityClass(CommunityChooseGenderActivity.class);
		accountItems.add(item);

		item = new CommunityAccountBean(7);
		accountItems.add(item);

		// item for signature
		item = new CommunityAccountBean(2, isLoggedIn);
		item.setTip(getString(R.string.account_setting_item_signature_tip));
		// An unset signature shows a placeholder text rather than an empty description.
		if (StringUtils.isEmpty(user.getLabel())) {
			item.setDesc(getResources().getString(R.string.account_setting_item_signature_notset));
		} else {
			item.setDesc(user.getLabel());
		}
		item.setActivityClass(CommunityChooseSignatureActivity.class);
		accountItems.add(item);

		item = new CommunityAccountBean(8);
		accountItems.add(item);

	}

	@Override
	protected void onAfterCreate() {
		super.onAfterCreate();
		// A new adapter is made each time so that it shows the list onAfterResume just built.
		adapter = new AccountSettingAdapter(this, accountItems);
		adapter.setItemClickListener(this);
		listView.setAdapter(adapter);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// These codes match the ones used to start each screen: 200 from openAlbum, 4 from the
		// camera option, 1 from ImageCropUtil.startCrop and 3 from type 2 rows.
		switch (requestCode) {
			case 200:
				handleAlbumResult(resultCode, data);
				break;
			case 4:
				handleCameraResult(resultCode);
				break;
			case 1:
				handleCropResult(resultCode);
				break;
			case 3:
				handleSettingResult(resultCode, data);
				break;
			default:
				break;
		}

	}

	@Override
	public void onItemClick(AccountSettingAdapter.ItemHolder holder, CommunityAccountBean item) {
		// Kept so that the result of whatever this tap starts can update the same row.
		itemHolder = holder;
		clickedItem = item;
		switch (item.getType()) {
			case 1:
				showAvatarPickDialog();
				break;
			case 2:
				// The current description goes out under the same key the child activity returns
				// the new value under.
				startActivityForResult(new Intent(this, item.getActivityClass()).putExtra("extra_community_account_setting_meta", item.getDesc()),
						3);
				break;
			case 10:
				// The row stays disabled until the login reply arrives, which keeps repeated taps
				// from sending more requests; a -10 reply enables it again.
				clickedItem.setClickable(false);
				itemHolder.refresh();
				requestCommunityAccount();
				break;
			default:
				break;
		}
	}

	@Override
	public void callback(int reqId, Result result) {

		// Replies that arrive once the activity is finishing are dropped without touching dialogs
		// or rows.
		if (isFinishing()) {
			return;
		}

		// Dismissed on every reply, not only the unbind reply, whenever it is showing.
		if (progressDialog4 != null && progressDialog4.isDialogShowing()) {
			progressDialog4.dismiss();
		}

		// A statusCode of -10 ends the callback here. For the account request it makes the login
		// item clickable again so the user can retry. For any other request it shows a network
		// toast, and for the avatar requests it also hides the ongoing dialog.
		if (result.statusCode == -10) {
			if (requestId == reqId) {
				clickedItem.setClickable(true);
				itemHolder.refresh();
			} else {
				Toast.makeText(this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
				if (reqId == avatarUploadRequestId || reqId == avatarSaveRequestId) {
					OngoingDialog.hideFrom(getSupportFragmentManager());
				}
			}
			return;
		}

		// Each branch needs both the api code and the stored request id, so a reply whose id has
		// been reset to -1 matches nothing and is ignored.
		if (result.apiCode == 1084 && reqId == unbindQqRequestId) {
			if (result.statusCode == 1) {
				Toast.makeText(this, R.string.toast_unbind_qq_success, Toast.LENGTH_SHORT).show();
				// manual_logout is set only for accounts other than this string. The app then
				// restarts at BootActivity and closes every tracked activity.
				if (!AllOnlineApp.sAccount.equals("体验用户")) {
					PrefsUtil.putBoolean("manual_logout", true);
				}
				AllOnlineApp.qqNickName = "";
				Intent intent = new Intent(this, BootActivity.class);
				intent.putExtra("start_program", false);
				startActivity(intent);
				finish();
				ActivityStateManager.finishAll();
			} else {
				Toast.makeText(this, R.string.toast_unbind_qq_failed, Toast.LENGTH_SHORT).show();
			}
		} else if (result.apiCode == 2571 && reqId == requestId) {
			if (result.success) {
				// On success the IM logins are started too. Either way the rows are rebuilt from
				// scratch and rebound, so the login row follows the new state.
				isLoggedIn = true;
				loginIm(AllOnlineApp.getCommunityUser().getHxAccount(), AllOnlineApp.getCommunityUser().getHxPwd());
				AllOnlineApp.loginGMIm(getApplicationContext());
			} else {
				isLoggedIn = false;
			}
			onAfterResume();
			onAfterCreate();
		} else if (result.apiCode == 2559 && avatarUploadRequestId == reqId) {
			if (result.success) {
				CommunityImageInfo mResult = (CommunityImageInfo) result.mResult;
				if (mResult != null) {
					String imgPath = mResult.getImg_path();
					// Example: domain "D" and path "p/x.jpg" give avatarUrl "Dp/x.jpg", which is
					// kept for later. Only the path is sent to the save request.
					avatarUrl = mResult.getDomain() + imgPath;
					saveAvatar(imgPath);
				} else {
					Toast.makeText(this, R.string.toast_mdf_failed, Toast.LENGTH_SHORT).show();
					OngoingDialog.hideFrom(getSupportFragmentManager());
				}
			} else {
				Toast.makeText(this, R.string.toast_mdf_failed, Toast.LENGTH_SHORT).show();
				OngoingDialog.hideFrom(getSupportFragmentManager());
			}
		} else if (result.apiCode == 2537 && avatarSaveRequestId == reqId) {
			if (result.success) {
				// The new address is written to the in-memory user, the stored user info and the
				// tapped row, and it is returned to the caller as the result extra.
				AllOnlineApp.getCommunityUser().setImg(avatarUrl);
				UserInfoStore.getInstance(AllOnlineApp.mApp.getApplicationContext()).updateAvatar(AllOnlineApp.sAccount,avatarUrl);
				clickedItem.setIconPath(avatarUrl);
				itemHolder.refresh();
				setResult(RESULT_OK, new Intent().putExtra("extra_avatar_address", avatarUrl));
			} else {
				Toast.makeText(this, R.string.toast_mdf_failed, Toast.LENGTH_SHORT).show();
			}
			OngoingDialog.hideFrom(getSupportFragmentManager());
		}

	}

	@Override
	public void onOngoingDismiss(boolean cancelled,DialogFragment dialog) {
		// Resetting the ids means replies that arrive after the dialog closes match no branch in
		// callback.
		avatarUploadRequestId = -1;
		avatarSaveRequestId = -1;
	}

	private void onListEmpty() {
		// Only records an analytics event for this screen; it does not touch the rows.
		HashMap<String, String> eventMap = new HashMap<String, String>();
		eventMap.put("ev_function", "账户信息");
		MobclickAgent.onEvent(this, "ev_function", eventMap);
	}

	private void showTabAction() {
		HashMap<String, String> eventMap = new HashMap<String, String>();
		eventMap.put("ev_function", "切换账户");
		MobclickAgent.onEvent(this, "ev_function", eventMap);
		// Sends both logouts with this activity's hash code as the caller id. It then logs out of
		// IM and clears location and session state before opening LoginActivity.
		serviceHelper.logout(hashCode(), AllOnlineApp.sToken.access_token, AllOnlineApp.sAccount);
		serviceHelper.logoutCommunity(hashCode(), AllOnlineApp.getCommunityUser().getTicket(), AllOnlineApp.channelId(AllOnlineApp.mApp));
		DemoHelper.getInstance().logout(false, null);

		GeoUtil.release(this);
		SessionCleaner.clear(currentActivity);
		Intent intent = new Intent(this, LoginActivity.class);
		intent.putExtra("fromBoot", false);
		this.startActivity(intent);

		// This check must run before sAccount is overwritten below; after that it would always
		// compare equal.
		if (!AllOnlineApp.sAccount.equals("体验用户")) {
			PrefsUtil.putBoolean("manual_logout", true);
		}

		AllOnlineApp.sAccount = "体验用户";
		AllOnlineApp.pushAccount = null;
		AllOnlineApp.pushPassword = null;
		ActivityStateManager.finishAll();
	}

	private void showUnbindQQDialog() {
		new AlertDialog.Builder(this).setIcon(R.drawable.ic_launcher).setTitle(R.string.unbind_qq_title)
				.setMessage(R.string.unbind_qq_message).setNegativeButton(R.string.cancel_btn_text, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The request id is kept so callback can match the reply. The loading
						// dialog ends itself after 30 000 ms and counts that as a failure.
						unbindQqRequestId = serviceHelper.unbindQq(hashCode(), qqOpenId, AllOnlineApp.sAccount, AllOnlineApp.sToken.access_token);
						progressDialog4 = LoadingDialog.show(CommunityAccountSettingActivity.this, "", getString(R.string.unbing_qq_ongoing_text), true, 30 * 1000,
								new LoadingDialog.LoadingDialogListener() {

									@Override
									public void onCancel(DialogInterface dialog) {
										unbindQqRequestId = -1;
									}

									@Override
									public void onTimeout(DialogInterface dialog) {
										unbindQqRequestId = -1;
										Toast.makeText(CommunityAccountSettingActivity.this, R.string.toast_unbind_qq_failed, Toast.LENGTH_SHORT)
												.show();
									}
								});
					}
				}).create().show();
	}

	private void openModifyPassword() {
		// An account equal to this string gets a toast and no password screen.
		if (AllOnlineApp.sAccount != null && AllOnlineApp.sAccount.equals("体验用户")) {
			Toast.makeText(this, getString(R.string.modify_warm), Toast.LENGTH_SHORT).show();
			return;
		} else {
			HashMap<String, String> eventMap = new HashMap<String, String>();
			eventMap.put("ev_function", "修改密码");
			MobclickAgent.onEvent(this, "ev_function", eventMap);
			Intent intent = new Intent(this, ModifyPwdActivity.class);
			startActivity(intent);
		}

	}

	/**
	 * Create a cache uri for the cropped avatar
	 */
	private void createAvatarCacheUri() {
		// The current time in milliseconds prefixes the name, so each call gives a new file in the
		// external cache directory.
		File dirtemp = new File(appContext.getExternalCacheDir().getPath() + File.separator + System.currentTimeMillis() + "headicon.jpg");
		avatarCacheUri = Uri.fromFile(dirtemp);
	}

	private void showAvatarPickDialog() {
		TextSet item1 = new TextSet(R.string.change_from_camera, false, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openCamera(4);
			}
		});
		TextSet item2 = new TextSet(R.string.change_from_album, false, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openAlbum();
			}
		});

		// The camera option uses request code 4, which onActivityResult routes to
		// handleCameraResult; the album option uses 200.
		PopupListUtil.show(currentActivity, getWindow().getDecorView(), R.string.change_headicon_hint, new ArrayList<TextSet>(java.util.Arrays.asList(item1, item2)), true);

	}

	private void openCamera(int cameratype) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// When no camera app can handle the intent, a toast is shown instead.
		if (intent.resolveActivity(getPackageManager()) != null) { // 防止没有相机
			// The photo is written to this temp file rather than returned in data;
			// handleCameraResult reads it back from the field.
			cameraTempFile = FileUtils.createTmpFile(CommunityAccountSettingActivity.this);
			// 自定义拍照的URI
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraTempFile));
			startActivityForResult(intent, cameratype);
		} else {
			Toast.makeText(CommunityAccountSettingActivity.this, R.string.camerasdk_msg_no_camera, Toast.LENGTH_SHORT).show();
		}
	}

	private void openAlbum() {
		CameraSdkParameterInfo cameraSdkParameterInfo = new CameraSdkParameterInfo();
		// The picker is set to one image only, with its own crop and filter turned off, because
		// ImageCropUtil crops the chosen image afterwards.
		cameraSdkParameterInfo.setSingle_mode(true);
		cameraSdkParameterInfo.setShow_camera(true);
		cameraSdkParameterInfo.setMax_image(1);
		cameraSdkParameterInfo.setCroper_image(false);
		cameraSdkParameterInfo.setFilter_image(false);
		Intent intent = new Intent();
		intent.setClassName(appContext, PhotoPickActivity.class.getName());
		Bundle bundle = new Bundle();
		bundle.putSerializable("extra_camerasdk_parameter", cameraSdkParameterInfo);
		intent.putExtras(bundle);
		startActivityForResult(intent, 200);
	}

	private void handleAlbumResult(int resultCode, Intent data) {
		// Only the extras decide whether a pick happened; the result code is not read.
		if (data != null && data.getExtras() != null && !data.getExtras().isEmpty()) {
			final Bundle bundle = data.getExtras();
			CameraSdkParameterInfo cameraSdkParameterInfo = (CameraSdkParameterInfo) bundle.getSerializable("extra_camerasdk_parameter");
			ArrayList<String> select_image_list = cameraSdkParameterInfo.getImage_list();
			try{
				createAvatarCacheUri();
				// Only the first selected path is used. An exception here, such as from an empty
				// list, shows a toast instead of starting the crop.
				String path = select_image_list.get(0);
				ImageCropUtil.startCrop(this, Uri.fromFile(new File(path)), 1, avatarCacheUri);
			}catch (Exception e){
				Toast.makeText(this,R.string.toast_change_avatar_failed,Toast.LENGTH_SHORT).show();
			}

		}
	}

	private void handleCameraResult(int resultCode) {
		// On success the photo is cropped into a new cache file; otherwise the temp photo is
		// deleted.
		if (resultCode == RESULT_OK) {
			if (cameraTempFile != null) {
				createAvatarCacheUri();
				ImageCropUtil.startCrop(this, Uri.fromFile(cameraTempFile), 1, avatarCacheUri);
			}
		} else {
			if (cameraTempFile != null && cameraTempFile.exists()) {
				cameraTempFile.delete();// 删除拍照产生的图片
			}
		}

	}

	private void handleCropResult(int resultCode) {
		if (resultCode == RESULT_OK) {
			// A missing crop target is reported to crash reporting, and no upload starts.
			if (avatarCacheUri == null) {
				CrashReport.postCatchedException(new Exception("CommunityAccountSettingActivity　onPhotoCroped　mAvatarCacheUri == null"));
			} else {
				CommunityImageInfo img = new CommunityImageInfo();
				img.setSource_image(avatarCacheUri.getPath());
				String imagePath = img.getSource_image();
				// The upload sends the user's ticket. Its reply (api 2559) continues in callback,
				// which calls saveAvatar.
				avatarUploadRequestId = serviceHelper.uploadImage(hashCode(), AllOnlineApp.getCommunityUser().getTicket(), imagePath, StringUtils.getImageName(imagePath));
				OngoingDialog.displayWithListener(getSupportFragmentManager(), this);
			}

		}
	}

	private void saveAvatar(String path) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		try {
			// Both values are URL-encoded as UTF-8 before they go into the request map.
			params.put("img", URLEncoder.encode(path, "UTF-8"));
			params.put("ticket", URLEncoder.encode(AllOnlineApp.getCommunityUser().getTicket(), "UTF-8"));
		} catch (Exception e) {

		}
		// The reply is handled in callback under api 2537.
		avatarSaveRequestId = serviceHelper.updateAccountInfo(hashCode(), params);
	}

	private void handleSettingResult(int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			// Writes the returned value into the tapped row. The extra key is the one sent in
			// onItemClick.
			clickedItem.setDesc(data.getStringExtra("extra_community_account_setting_meta"));
			itemHolder.refresh();
		}
	}

	private void requestCommunityAccount() {
		// Stored so callback can tell this reply (api 2571) apart from others.
		requestId = serviceHelper.loginCommunity(hashCode(), AllOnlineApp.sToken.access_token, AllOnlineApp.channelId(this), AllOnlineApp.sAccount);
	}

	public void loginIm(final String hxAccount, final String hxPwd) {
		// Skipped when the IM client reports an earlier login or when either credential is empty.
		if (!EMClient.getInstance().isLoggedInBefore() && !TextUtils.isEmpty(hxAccount) && !TextUtils.isEmpty(hxPwd)) {
			// 清除之前的联系人
			DemoDBManager.getInstance().closeDB();
			// reset current user name before login
			DemoHelper.getInstance().setCurrentUserName(hxAccount);
			// Before login, the local database is closed and the current user name is set to the
			// account.
			EMClient.getInstance().login(hxAccount, hxPwd, new EMCallBack() { // 回调
						@Override
						public void onSuccess() {
							android.util.Log.d("huanxin", "loginCommunity: onSuccess");
							// After login, groups and conversations are loaded, and a
							// login-success broadcast goes out to any listeners.
							EMClient.getInstance().groupManager().loadAllGroups();
							EMClient.getInstance().chatManager().loadAllConversations();
							// update current user's push nickname
							boolean updatenick = EMClient.getInstance().pushManager().updatePushNickname("");
							if (!updatenick) {
								Log.e("LoginActivity", "update current user nick fail");
							}
							Intent intent = new Intent();
							intent.setAction("huanxin_login_success");
							sendBroadcast(intent);
						}

						@Override
						public void onProgress(int progress, String status) {
							android.util.Log.d("huanxin", "loginCommunity: onProgress");
						}

						@Override
						public void onError(final int code, final String message) {
							android.util.Log.d("huanxin", "loginCommunity: onError: " + code);
							// Reads stack frame 2 for its file, method and line, and logs them
							// with the account, error code and message.
							String traceInfo = "File: " + Thread.currentThread().getStackTrace()[2].getFileName();
							traceInfo = traceInfo + ",Method: " + Thread.currentThread().getStackTrace()[2].getMethodName();
							traceInfo = traceInfo + ",Line: " + Thread.currentThread().getStackTrace()[2].getLineNumber();
							ErrorLogger.getInstance().log(traceInfo, "hxAccount: " + hxAccount + "code: " + code + "message: " + message, 0);
						}
					}
			);
		}
	}
}
