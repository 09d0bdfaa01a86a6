package com.quavivio.app.all.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.AppSession;
import com.quavivio.app.all.R;
import com.quavivio.app.all.adapter.MineAdapter;
import com.quavivio.app.all.adapter.MineAdapter.MineItemHolder;
import com.quavivio.app.all.adapter.MineAdapter.MineItemListener;
import com.quavivio.app.all.bean.MineBean;
import com.quavivio.app.all.log.ErrorLogger;
import com.quavivio.app.all.tabinfo.GMTabInfoActivity;
import com.quavivio.app.all.tabinfo.PrefsUtils;
import com.quavivio.app.all.widget.BottomActionbarGroup;
import com.quavivio.app.framework.app.BaseResultCallback;
import com.quavivio.app.framework.app.Result;
import com.quavivio.app.framework.util.StringUtils;
import com.quavivio.app.newbusiness.data.ApiClient;
import com.quavivio.app.newbusiness.data.ApiSubscriber;
import com.quavivio.app.newbusiness.data.ExceptionHandle;
import com.quavivio.app.newbusiness.data.RxSchedulers;
import com.quavivio.app.newbusiness.model.event.LoginCommunityEvent;
import com.quavivio.app.newbusiness.model.response.CommunityUser;
import com.quavivio.app.newbusiness.model.response.RespAuthPage;
import com.quavivio.app.newbusiness.model.response.RespBase;
import com.quavivio.app.newbusiness.service.CommonService;
import com.quavivio.app.newbusiness.ui.platformRecharge.PlatRechargeActivity;
import com.goomeim.message.GMMessageListener2;
import com.goomeim.message.GMMessageManager;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chatui.Constant;
import com.hyphenate.chatui.DemoHelper;
import com.hyphenate.chatui.db.DemoDBManager;
import com.hyphenate.chatui.ui.ChatActivity;
import com.hyphenate.chatui.ui.ConversationListFragment;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.tencent.bugly.beta.Beta;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.garroria.im.chat.GMMessage;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 个人中心
 */
public class TabMineActivity extends BaseCommunityActivity implements MineItemListener, BaseResultCallback {

    private static final String TAG = "TabMineActivity";
    private static final int REQUEST_CODE_CHAT = 0;
    // 客服ID
    private static String helpDeskUserName = Constant.CustomerServiceConfig.helpDeskUsername;

	private ListView listView;
	private View loadingLayout;

	private boolean contentShown;
	private boolean platformRechargeAuthorized = false;
	private int headerCount, footerCount;
	private List<MineBean> mineItems;
	private MineAdapter mineAdapter;

	private MineBean selectedBean;
	private MineItemHolder itemHolder;
	private MineHandler mineHandler;

	/**
	 * Holds the activity only weakly, so queued messages do not keep it alive. A message with what
	 * == 0 refreshes the list adapter. Messages that arrive after the activity is collected are
	 * dropped.
	 */
	static class MineHandler extends Handler {

		private WeakReference<TabMineActivity> mineActivity;

		MineHandler(TabMineActivity activity) {
			mineActivity = new WeakReference<TabMineActivity>(activity);
		}

		@Override
		public void handleMessage(Message message) {
			TabMineActivity service = mineActivity.get();
			if (service != null) {
				switch (message.what) {
				case 0:
					service.refreshAdapter();
					break;
				}
			}
		}
	}

	private int statusCode;

	private CommunityUser communityUser;
	private EMConversation helpConversation;  //客服会话

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		EventBus.getDefault().register(this);
		// refreshContent reads communityUser, which initViews assigns, so the view setup in
		// super.onCreate has to run before this call.
		refreshContent();
		loadPlatformRechargeAuth();
		// This listener is removed again in onDestroy. Without that, the message manager would
		// keep calling into a destroyed activity.
		GMMessageManager.getInstance().addMessageListener(messageListener);
	}

	@Override
	protected int cancelToast() {
		return R.layout.tab_activity_mine_layout;
	}

	@Override
	protected void onViewsBound() {
		super.onViewsBound();
		backButton.setVisibility(View.GONE);
		titleView.setText(R.string.bottom_action_item_title_mine);
		optionView.setVisibility(View.GONE);
        // The receiver registered here is unregistered in onDestroy, so both calls must stay
        // paired.
        registerLoginReceiver();
		mineHandler = new MineHandler(this);
		// Runs on every view bind. It only does work if an IM session already exists. Otherwise
		// the "huanxin_login_success" broadcast triggers it later.
		initCustomerService();
	}

	public void onDataLoadStart() {
	}

	@Override
	public void onListEmpty() {
	}

	public void onRetry() {
	}

	public void onDataLoadProgress(int progress) {
	}

	@Override
	protected void initViews() {
		super.initViews();
		listView = (ListView) findViewById(android.R.id.list);
		loadingLayout = findViewById(R.id.loading_layout);
		communityUser = AllOnlineApp.getCommunityUser();
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	public void refreshContent() {
		// When the user is logged in, the list is built at once. Otherwise a loading view is shown
		// and CommonService is started. The list is then built when LoginCommunityEvent arrives.
		if(communityUser.isLogin()) {
			//登录成功情况下
			bindUser();
			showContent();
			onAfterResume();
			onAfterCreate();
		} else {
			//未登录
			showLoadingView();
			startCommonService();
		}
		if (Beta.autoCheckUpgrade) {
			Beta.checkUpgrade(false, true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// contentShown is false while loading and after a failed login, so no refresh happens
		// then. The adapter can still be null before the first build.
		if(contentShown && mineAdapter != null) {
			mineAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(loginReceiver);
		EventBus.getDefault().unregister(this);
		GMMessageManager.getInstance().removeMessageListener(messageListener);

	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onLoginCommunityEvent(LoginCommunityEvent event) {
		// Both branches rebuild the list. Only a successful login marks the content as shown and
		// starts the IM logins.
		if (event.isLoginSucc()) {
			showContent();
			bindUser();
			loadPlatformRechargeAuth();
			//登录环信
			loginHuanxin(AllOnlineApp.getCommunityUser().getHxAccount(),AllOnlineApp.getCommunityUser().getHxPwd());

			AllOnlineApp.loginGMIm(getApplicationContext());

			onAfterResume();
			onAfterCreate();
		} else {
			hideLoadingView();

			onAfterResume();
			onAfterCreate();
		}
	}

	@Override
	public void callback(int whatAction, Result result) {
		super.callback(whatAction, result);
		if(isFinishing()) {
			return;
		}
	}

	@Override
	protected void onAfterResume() {
		// Builds the whole item list from scratch on every call. The beans made from a single int
		// are layout rows whose look the adapter decides. Their order here is the order on screen.
		headerCount = 0;
		footerCount = 0;
		mineItems = new ArrayList<MineBean>();
		//头部分隔
		mineItems.add(new MineBean(2));
		mineItems.add(new MineBean(6));
		// The account named "体验用户" is shown as "游客", and its row is built with false instead of
		// true.
		if(!TextUtils.isEmpty(AllOnlineApp.sToken.name)&&AllOnlineApp.sToken.name.equals("体验用户")){
		    //账号及设置
			mineItems.add(new MineBean(AllOnlineApp.getCommunityUser().getImg(),  "游客", CaronlineAccountSettingActivity.class, false));
		}else{
			//账号及设置
			mineItems.add(new MineBean(AllOnlineApp.getCommunityUser().getImg(), AllOnlineApp.sToken.name, CaronlineAccountSettingActivity.class, true));
		}
		//分隔
		mineItems.add(new MineBean(6));

		//第二部分区块
		mineItems.add(new MineBean(2));
		mineItems.add(new MineBean(6));

		//账号
		if(platformRechargeAuthorized) {
			mineItems.add(new MineBean(R.drawable.mine_item_sp_icon, -1, getString(R.string.mine_item_title_sp), AccountInfoActivity.class, true));
			mineItems.add(new MineBean(5));
			mineItems.add(new MineBean(R.drawable.mine_platform_recharge, -1, getString(R.string.mine_pingtai_xufei), PlatRechargeActivity.class, true));
			mineItems.add(new MineBean(6));
		} else {
			mineItems.add(new MineBean(R.drawable.mine_item_sp_icon, -1, getString(R.string.mine_item_title_sp), AccountInfoActivity.class, true));
			mineItems.add(new MineBean(6));
		}
		//第三部分区块
		mineItems.add(new MineBean(2));
		mineItems.add(new MineBean(6));
		//我的活动
		mineItems.add(new MineBean(R.drawable.mine_item_activity_icon, -1, getString(R.string.mine_item_title_activity), MyActivityActivity.class, true));
		mineItems.add(new MineBean(6));
		//设置
		mineItems.add(new MineBean(2));
		mineItems.add(new MineBean(R.drawable.mine_item_setting_icon, -1, getString(R.string.mine_item_title_setting), SettingActivity.class, true));
		mineItems.add(new MineBean(5));
		//关于
		mineItems.add(new MineBean(R.drawable.mine_item_help_icon, -1, getString(R.string.about), AboutActivity.class, true));
		mineItems.add(new MineBean(6));
	}

	@Override
	protected void onAfterCreate() {
		// Wraps whatever mineItems holds right now, so onAfterResume must run first. A new adapter
		// is set on every call, and any old one is dropped.
		mineAdapter = new MineAdapter(this, mineItems);
		mineAdapter.setMineItemListener(this);
		listView.setAdapter(mineAdapter);
	}

	private void showLoadingView() {
		contentShown = false;
		loadingLayout.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
	}

	private void hideLoadingView() {
		contentShown = false;
		loadingLayout.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
	}

	private void showContent() {
		contentShown = true;
		loadingLayout.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onItemClick(MineItemHolder itemHolder, MineBean mineBean) {
		this.itemHolder = itemHolder;
		selectedBean = mineBean;
		// Type 1 opens the account page for a result with request code 2. Types 3 and 4 open the
		// bean's activity. Type 7 disables the row, shows its progress and starts CommonService.
		switch (mineBean.getType()) {
		case 1:
			// 结果在onActivityResult中以请求码2处理（更新头像）
			startActivityForResult(new Intent(currentActivity, mineBean.getActivityClass()), 2);
			break;
		case 3:
		case 4:
			if(mineBean.getActivityClass() == ChatActivity.class) {
				//进入Chat页面，客服聊天
				if(helpConversation != null) {
					String userId = helpConversation.conversationId();
					Intent intent = new Intent(currentActivity, ChatActivity.class);
					intent.putExtra("userId", userId);
					intent.putExtra("chatType", helpConversation.getType());
					//显示问候语
					if (userId.equals(Constant.CustomerServiceConfig.helpDeskUsername)){
						ConversationListFragment.loadRobotGreetings(helpDeskUserName);
					}
					startActivityForResult(intent, REQUEST_CODE_CHAT);
				}

			} else {
				startActivity(new Intent(currentActivity, mineBean.getActivityClass()));			
			}
			break;
		case 7:
			selectedBean.setClickable(false);
			itemHolder.showProgress();
			startCommonService();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results other than RESULT_OK are ignored, including a cancelled avatar change.
		if(resultCode == RESULT_OK){
			switch (requestCode){
			case 2:
				updateAvatar(data);
				break;
			}
		}
	}

	private void loadPlatformRechargeAuth() {
		addDisposable(ApiClient.getInstance().getAuthPage(AppSession.getInstance().getUid(), AppSession.getInstance().getTime())
				.compose(RxSchedulers.<RespAuthPage>applySchedulers()).compose(RxSchedulers.<RespAuthPage>handleResponse()).subscribeWith(new ApiSubscriber<RespAuthPage>() {
			@Override
			public void onFailure(ExceptionHandle.ResponeThrowable throwable) {
				// A failed request counts as not authorized.
				updateRechargeAuth(false);
			}
			@Override
			public void onNext(RespAuthPage o) {
				boolean auth = o.getData().haPlatrechargeAuth();
				updateRechargeAuth(auth);
			}
		}));
	}

	private void updateRechargeAuth(boolean auth) {
		// The list is rebuilt only when the value changes. Since the field starts false, an early
		// failure leaves the list as it is.
		if (platformRechargeAuthorized != auth) {
			platformRechargeAuthorized = auth;
			onAfterResume();
			onAfterCreate();
		}
	}
	
	private void startCommonService() {
		CommonService.start(getBaseContext());
	}

	/**
    *绑定平台用户
    * */
	private void bindUser() {
		addDisposable(ApiClient.getInstance().bindUser(AppSession.getInstance().getUid(), AppSession.getInstance().getTime(), AppSession.getInstance().getToken())
				.compose(RxSchedulers.<RespBase>applySchedulers()).compose(RxSchedulers.<RespBase>handleResponse())
				.subscribeWith(new ApiSubscriber<RespBase>() {
			@Override
			public void onNext(RespBase o) {
				Log.d("sam: resp bind",o.getMsg());

			}

			@Override
			public void onFailure(ExceptionHandle.ResponeThrowable throwable) {
				Log.d("sam:", throwable.getMessage());
			}
		}));

	}

	private void updateAvatar(Intent data) {
		if(data != null) {

			String path = data.getStringExtra("extra_avatar_address");
			if (StringUtils.isEmpty(path)) {
				return;
			}
			// selectedBean is the row that was last tapped, set in onItemClick before the result
			// came back.
			selectedBean.setIconPath(path);
			mineAdapter.notifyDataSetChanged();
		}
	}
    private void refreshUnreadCount(){
		// Only rows that open GMTabInfoActivity get the total unread count. Other rows are left as
		// they are.
		for(int i = 0;i < mineItems.size();i++){
			MineBean tab = mineItems.get(i);
			if(tab.getActivityClass() == GMTabInfoActivity.class) {
				tab.setNotifyCount(BottomActionbarGroup.getUnreadMsgCountTotal());
				if (contentShown && mineAdapter != null) {
					mineAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	// IM消息监听，刷新未读数
	private  GMMessageListener2 messageListener=new GMMessageListener2(){
		@Override
		public boolean onMessageReceived(List<GMMessage> list) {
			// Each listener callback posts the refresh to the UI thread, because the adapter may
			// only be touched there.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					refreshUnreadCount();
				}
			});
			return true;
		}
		@Override
		public boolean onCmdMessageReceived(List<GMMessage> list) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					refreshUnreadCount();
				}
			});
			return true;}
		@Override
		public boolean onMessageRead(List<GMMessage> list) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					refreshUnreadCount();
				}
			});
			return true;
		}
		@Override
		public boolean onMessageChanged(GMMessage gmMessage, Object o) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					refreshUnreadCount();
				}
			});
			return true;
		}
		@Override
		public boolean onMessageStatusChanged(List<GMMessage> list, boolean b) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					refreshUnreadCount();
				}
			});
			return true;
		}

	};

	/**
	 * 初始化IM/客服信息
	 */
	private void initCustomerService(){

		if(EMClient.getInstance().isLoggedInBefore()){
			//获取客服信息
			String customerId = PrefsUtils.getString("customerId", "");
			// Values saved in prefs replace the default support account, both here and in the
			// shared Constant. Empty values keep the default.
			if(customerId != null && !customerId.isEmpty()) {
				helpDeskUserName = customerId;
				Constant.CustomerServiceConfig.helpDeskUsername = customerId;
			}
			String customerAvatar = PrefsUtils.getString("customerPic", "");
			if(customerAvatar != null && !customerAvatar.isEmpty()) {
				Constant.CustomerServiceConfig.helpDeskAvatar = customerAvatar;
				EaseUser userInfo = EaseUserUtils.getUserInfo(helpDeskUserName);
				if(userInfo != null){
					userInfo.setAvatar(customerAvatar);
				}
			}
			//获取session
			if(helpConversation == null) {
				ConversationListFragment.fetchCustomerRobotGreetings();
				helpConversation = ConversationListFragment.loadCustomerServiceWellcome(helpDeskUserName);
			}

		}
	}

	private void refreshAdapter(){
        if(mineAdapter != null) {
            mineAdapter.notifyDataSetChanged();
        }
    }

	private void registerLoginReceiver() {
		 loginReceiver = new HuanxinLoginBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("huanxin_login_success");
		filter.addAction("ACTION_REFRESH_IM_NOTIFICATION");
		registerReceiver(loginReceiver, filter);
	}

    private HuanxinLoginBroadcastReceiver loginReceiver;

	// 环信登录广播接收者
	public class HuanxinLoginBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null)
				return;
			String action = intent.getAction();

			if (StringUtils.isEmpty(action))
				return;
			if (TextUtils.equals(action, "huanxin_login_success")) {
				initCustomerService();
			} else if (TextUtils.equals(action, "ACTION_REFRESH_IM_NOTIFICATION")) {
                refreshUnreadCount();
            }
		}
	}

	public void loginHuanxin(final String hxAccount, final String hxPwd) {
		// Does nothing if an IM session already exists or either credential is blank.
		if (!EMClient.getInstance().isLoggedInBefore() && !TextUtils.isEmpty(hxAccount) && !TextUtils.isEmpty(hxPwd)) {

			// close DemoDB before login
			DemoDBManager.getInstance().closeDB();

			// reset current user name before login
			DemoHelper.getInstance().setCurrentUserName(hxAccount);

			EMClient.getInstance().login(hxAccount, hxPwd, new EMCallBack() {

				@Override
				public void onSuccess() {
					Log.d("huanxin", "loginCommunity: onSuccess");
					// ** manually load all local groups and conversations
					EMClient.getInstance().groupManager().loadAllGroups();
					EMClient.getInstance().chatManager().loadAllConversations();

					// update current user's push nickname
					boolean updatenick = EMClient.getInstance().pushManager().updatePushNickname("");
					if (!updatenick) {
						Log.e("LoginActivity", "update current user nick fail");
					}
					// This broadcast reaches this activity's own receiver, which then runs
					// initCustomerService.
					sendBroadcast(new Intent().setAction("huanxin_login_success"));
				}

				@Override
				public void onProgress(int progress, String status) {
					Log.d("huanxin", "loginCommunity: onProgress");
				}

				@Override
				public void onError(int code, final String message) {
					Log.d("huanxin", "loginCommunity: onError: " + code);

					// Stack index 2 is the frame above getStackTrace, so the file, method and line
					// of this callback are logged.
					String error = "File: " + Thread.currentThread().getStackTrace()[2].getFileName();
					error += ",Method: " + Thread.currentThread().getStackTrace()[2].getMethodName();
					error += ",Line: " + Thread.currentThread().getStackTrace()[2].getLineNumber();

					ErrorLogger.getInstance().logError(error, "hxAccount: " + hxAccount + "code: " + code + "message: " + message, 0);

				}
			});
		}
	}

}
