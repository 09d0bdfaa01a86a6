/*
 * Hosts the community screen: on creation it places a CommunityMainFragment in the frame layout,
 * and on the first resume it hides the fragment's loading view and asks serviceHelper to log in to
 * the community with the stored app token, channel and account. The response comes back through
 * callback and is matched by requestId. When it carries a user with a uid and ticket, the fragment
 * gets the parent tab index, and the chat logins and the notification trace service are started.
 * Tab events from the parent are forwarded to the fragment to refresh its list or update its tab
 * index.
 */
package com.quavivio.app.all.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.R;
import com.quavivio.app.all.community.CommunityMainFragment;
import com.quavivio.app.all.log.ErrorLogger;
import com.quavivio.app.all.service.NotificationTraceService;
import com.quavivio.app.framework.app.BaseResultCallback;
import com.quavivio.app.framework.app.Result;
import com.quavivio.app.newbusiness.model.response.CommunityUser;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chatui.DemoHelper;
import com.hyphenate.chatui.db.DemoDBManager;

/**
 * 社区主页
 */
public class TabCommunityActivity extends BaseCommunityActivity implements BaseResultCallback {
    private static final String TAG = "TabCommunityActivity";
    private CommunityMainFragment communityFragment;
    /**
     * Id of the pending community login request. It stays -1 until requestLogin sends one, and
     * callback compares each incoming tag against it.
     */
    private int requestId = -1;
    /**
     * Makes onResume start the login only once per activity instance.
     */
    boolean firstResume = true;

    @Override
    protected int cancelToast() {
        // Supplies this screen's layout resource id to the base class.
        return R.layout.tab_activity_community_layout;
    }

    @Override
    protected void onViewsBound() {
        super.onViewsBound();
        // The base header's back, title and option views are all hidden on this screen.
        backButton.setVisibility(View.GONE);
        titleView.setVisibility(View.GONE);
        optionView.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        communityFragment = new CommunityMainFragment();
        // replace removes any fragment already in R.id.framelayout before adding this one.
        getSupportFragmentManager().beginTransaction().replace(R.id.framelayout, communityFragment).commit();

    }
    public void requestLogin(){
        // Without a token no request is made and requestId keeps its previous value, so callback
        // treats no response as this login.
        if(AllOnlineApp.sToken!=null){
            requestId = serviceHelper.loginCommunity(this.hashCode(), AllOnlineApp.sToken.access_token, AllOnlineApp.channelId(this), AllOnlineApp.sAccount);
        }

    }

    @Override
    public void callback(int tag, Result result) {
        super.callback(tag, result);
        try {
            // A statusCode of -10 is skipped first. Otherwise only a successful response whose
            // apiCode is 2571 and whose tag equals requestId is handled.
            if (result.statusCode == -10) {
                // not logged in: nothing to handle here
            } else if (result.apiCode == 2571 && requestId == tag && result.success) {
                CommunityUser communityUser = (CommunityUser) result.mResult;
                // Both uid and ticket must be present. The chat credentials are then read from the
                // app-wide community user, not from this cast object.
                if(communityUser.getUid()!=null && communityUser.getTicket()!=null){
                    if (communityFragment != null) {
                        applyTabIndex();
                    }
                    loginHuanxin(AllOnlineApp.getCommunityUser().getHxAccount(), AllOnlineApp.getCommunityUser().getHxPwd());
                    AllOnlineApp.loginGMIm(getApplicationContext());
                    NotificationTraceService.startTrace(getApplicationContext());
                }

            }
        } catch (Exception e) {
            // ignored; the login request is finished below either way
        } finally {
            // The catch above swallows any exception from the handling, such as a failed cast, so
            // this block still runs for the matching login response.
            if (result.apiCode == 2571 && requestId == tag) {
                if (communityFragment != null) {
                    communityFragment.setLoadingVisible(true);
                    communityFragment.showLoadFailure();
                }
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        // communityFragment is set in onCreate, which runs before the first onResume, so it is
        // non-null here.
        if(firstResume) {
            firstResume = false;
            communityFragment.setLoadingVisible(false);
            requestLogin();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }

    @Override
    public void onBackPressed() {
        // Finishes the activity directly instead of using the default back handling.
        finish();
    }

    @Override
    public void onTabReselected() {
        Log.d(TAG, "onTabReselected");
        if (communityFragment != null) {
            communityFragment.refreshCurrentList();//单击刷新
        }
    }

    @Override
    public void onTabUnselected() {

    }

    @Override
    public void onListEmpty() {
        Log.d(TAG, "onTabSelected");

    }

    @Override
    public void onTabChanged(int index) {
        // Keeps the fragment's copy of the parent tab index in step whenever the parent switches
        // tabs.
        applyTabIndex();
    }

    private void applyTabIndex() {
        if (communityFragment != null) {
            communityFragment.setParentTabIndex(getParentTabIndex());
        }
    }

    public int getParentTabIndex() {
        int index = 0;
        // Falls back to 0 when the activity isn't embedded in a TabActionActivity.
        if (getParent() != null && getParent() instanceof TabActionActivity) {
            index = ((TabActionActivity) getParent()).getCurrentTabIndex();
        }
        return index;
    }
    /**
     * 登陆环信
     */
    public void loginHuanxin(final String account, final String password) {
        // Skipped when a chat session already exists or either credential is empty. Otherwise the
        // chat database is closed and the current user name is set before the login starts, so
        // both happen even if the login then fails.
        if (!EMClient.getInstance().isLoggedInBefore() && !TextUtils.isEmpty(account) && !TextUtils.isEmpty(password)) {
            DemoDBManager.getInstance().closeDB();
            DemoHelper.getInstance().setCurrentUserName(account);
            EMClient.getInstance().login(account, password, new EMCallBack() {
                @Override
                public void onSuccess() {
                    Log.d("huanxin", "loginCommunity: onSuccess");
                    EMClient.getInstance().groupManager().loadAllGroups();
                    EMClient.getInstance().chatManager().loadAllConversations();
                    // An empty nickname is sent, and a false return is only logged.
                    boolean updatenick = EMClient.getInstance().pushManager().updatePushNickname("");
                    if (!updatenick) {
                        Log.e("LoginActivity", "update current user nick fail");
                    }
                    Intent intent = new Intent();
                    // Broadcasts the success so that receivers registered for this action can
                    // react once groups and conversations have been loaded.
                    intent.setAction("huanxin_login_success");
                    sendBroadcast(intent);
                }

                @Override
                public void onProgress(int progress, String status) {
                    Log.d("huanxin", "loginCommunity: onProgress");
                }

                @Override
                public void onError(final int code, String message) {
                    Log.d("huanxin", "loginCommunity: onError: " + code);
                    // Frame 2 of the current stack trace, one level above onError in the usual
                    // layout, supplies the file, method and line. These are recorded together with
                    // the account, code and message.
                    String line = "File: " + Thread.currentThread().getStackTrace()[2].getFileName();
                    line += ",Method: " + Thread.currentThread().getStackTrace()[2].getMethodName();
                    line += ",Line: " + Thread.currentThread().getStackTrace()[2].getLineNumber();
                    ErrorLogger.getInstance().logError(line,
                            "hxAccount: " + account
                                    + "code: " + code + "message: " + message,
                            0);
                }
            });
        }
    }
}
