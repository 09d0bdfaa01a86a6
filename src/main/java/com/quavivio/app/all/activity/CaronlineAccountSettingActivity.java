/*
 * Builds and runs the account-settings list. onAfterResume fills accountList with typed
 * CommunityAccountBean rows: an avatar row when isLogin is false, account, nickname, password, an
 * optional QQ-unbind row, dividers and a switch-account row. onAfterCreate hands that list to an
 * AccountSettingAdapter, whose row clicks come back through onItemClick. Clicks on rows of type 5,
 * 6 and 9 open the password screen, confirm a QQ unbind, or log out. Network answers arrive in
 * callback, which matches them by request id and API code. The clicked holder and bean are kept in
 * itemHolder and selectedItem so later results can update and redraw that row.
 */
package com.quavivio.app.all.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.R;
import com.quavivio.app.all.adapter.AccountSettingAdapter;
import com.quavivio.app.all.bean.CommunityAccountBean;
import com.quavivio.app.all.dialog.OngoingDialog;
import com.quavivio.app.all.service.UserInfoStore;
import com.quavivio.app.framework.app.ActivityStateManager;
import com.quavivio.app.framework.app.Result;
import com.quavivio.app.framework.util.PrefsUtil;
import com.quavivio.app.framework.util.SessionCleaner;
import com.quavivio.app.framework.util.StringUtils;
import com.quavivio.app.framework.widget.LoadingDialog;
import com.quavivio.app.newbusiness.model.response.CommunityUser;
import com.quavivio.app.util.GeoUtil;
import com.hyphenate.chatui.DemoHelper;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Acts both as the adapter's row-click listener and as the OngoingDialog dismiss listener, and
 * network results reach it through callback(int, Result).
 */
public class CaronlineAccountSettingActivity extends BaseCommunityActivity
        implements AccountSettingAdapter.ItemClickListener, OngoingDialog.OngoingDialogListener {

    private static final String TAG = "CaronlineAccountSettingActivity";
    private ListView listView;

    private AccountSettingAdapter adapter;

    private List<CommunityAccountBean> accountList;

    private CommunityUser communityUser;

    private boolean isLogin;

    /**
     * Compared in callback against a failing request's id to decide between restoring the clicked
     * row and showing a network toast.
     */
    private int pendingRequestId;

    /**
     * Id of the QQ unbind request in flight; it is reset to -1 when its loading dialog is
     * cancelled or times out, so a late answer no longer matches.
     */
    private int unbindRequestId;
    /**
     * QQ open id read from preferences in onCreate, with "" as the default, and sent with the
     * unbind request.
     */
    private String sessionKey;
    private LoadingDialog loadingDialog;

    /**
     * Request code whose result onActivityResult routes to onModifyResult.
     */
    private static final int COMMUNITY_ACTIVITY_REQUEST_CODE_MODIFY = 3;// 修改个人信息相关

    private Uri photoUri;
    private String avatarPath;

    private File tempFile;

    /**
     * Holder and bean of the last clicked row. Later results (modify, avatar, network failure)
     * write into selectedItem and redraw through itemHolder, so they rely on a row having been
     * clicked first.
     */
    private AccountSettingAdapter.ItemHolder itemHolder;
    private CommunityAccountBean selectedItem;// 当前点击的item

    /**
     * Both this and avatarRequestId are set to -1 when the ongoing dialog is dismissed; an avatar
     * result (API code 2537) is applied only while avatarRequestId equals the callback id.
     */
    private int pendingDialogCode;
    private int avatarRequestId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only sends an analytics event; it does not touch the list.
        onListEmpty();
        // Order matters here: onAfterResume builds accountList before onAfterCreate wraps it in
        // the adapter, and onAfterCreate needs listView, which initViews assigns.
        onAfterResume();
        onAfterCreate();
        sessionKey = PrefsUtil.getString("qqOpenID", "");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the back navigation is handled, deletes the file behind photoUri if one was set.
        if (photoUri != null) {
            new File(photoUri.getPath()).delete();
        }
    }

    @Override
    protected int cancelToast() {
        // Returns the layout resource for this screen rather than showing a toast.
        return R.layout.community_activity_account_setting_layout;
    }

    @Override
    protected void initViews() {
        super.initViews();
        listView = (ListView) findViewById(android.R.id.list);

        // isLogin decides in onAfterResume whether the avatar row (type 10) is added.
        communityUser = AllOnlineApp.getCommunityUser();
        isLogin = communityUser.isLogin();
    }

    @Override
    protected void onViewsBound() {
        super.onViewsBound();
        backButton.setVisibility(View.VISIBLE);
        titleView.setText(R.string.account_setting_title);
        optionView.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onAfterResume() {
        super.onAfterResume();
        // 初始化数据
        accountList = new ArrayList<CommunityAccountBean>();
        // 非自登录加入头像那一行
        if (!isLogin) {
            // 头像
            CommunityAccountBean accountBeanImage = new CommunityAccountBean(10, true);
            accountList.add(accountBeanImage);
        }
        // Type codes used in this list: 10 avatar, 4 top row, 7 middle divider, 3 text rows with
        // tip and desc, 5 change password, 6 unbind QQ, 8 big divider, 9 switch account.
        // onItemClick acts only on 5, 6 and 9.
        CommunityAccountBean accountBeanTop = new CommunityAccountBean(4);
        accountList.add(accountBeanTop);
        // 中分割线
        CommunityAccountBean accountBeanDivider2 = new CommunityAccountBean(7);
        accountList.add(accountBeanDivider2);

        // 账号
        CommunityAccountBean accountBeanAccount = new CommunityAccountBean(3, true);
        accountBeanAccount.setTip(getString(R.string.account_setting_item_account_tip));
        if (!TextUtils.isEmpty(AllOnlineApp.sAccount) && AllOnlineApp.sAccount.equals("")) {
            accountBeanAccount.setDesc("");
        } else {
            accountBeanAccount.setDesc(AllOnlineApp.sAccount);
        }
        accountList.add(accountBeanAccount);
        // 中分割线
        CommunityAccountBean accountBeanDivider3 = new CommunityAccountBean(7);
        accountList.add(accountBeanDivider3);
        // 昵称
        CommunityAccountBean accountBeanNickName = new CommunityAccountBean(3, true);
        accountBeanNickName.setTip(getString(R.string.account_setting_item_name_tip));
        if (!TextUtils.isEmpty(AllOnlineApp.sToken.name) && AllOnlineApp.sToken.name.equals("")) {
            accountBeanNickName.setDesc("");
        } else {
            accountBeanNickName.setDesc(AllOnlineApp.sToken.name);
        }
        accountList.add(accountBeanNickName);

        // 中分割线
        CommunityAccountBean accountBeanDivider4 = new CommunityAccountBean(7);
        accountList.add(accountBeanDivider4);

        // 密码
        CommunityAccountBean accountBeanPassword = new CommunityAccountBean(5, true);
        accountBeanPassword.setTip(getString(R.string.account_setting_item_change_pwd_tip));
        accountList.add(accountBeanPassword);
        // 解绑qq
        if (StringUtils.isQqLogin() && !StringUtils.isEmpty(AllOnlineApp.qqNickName)) {
            // 中分割线
            CommunityAccountBean accountBeanDivider5 = new CommunityAccountBean(7);
            accountList.add(accountBeanDivider5);

            // Added only for QQ logins with a known QQ nickname, which is passed as the format
            // argument of the tip string.
            CommunityAccountBean accountUnbindQQ = new CommunityAccountBean(6, true);
            accountUnbindQQ.setTip(getString(R.string.account_setting_item_unbind_qq, AllOnlineApp.qqNickName));
            accountList.add(accountUnbindQQ);
        }
        // 大分割线
        CommunityAccountBean accountBeanBigDivider = new CommunityAccountBean(8);
        accountList.add(accountBeanBigDivider);
        // 切换账号
        CommunityAccountBean accountBeanTabAction = new CommunityAccountBean(9, true);
        // Always the last row, placed after the big divider.
        accountList.add(accountBeanTabAction);
    }

    @Override
    protected void onAfterCreate() {
        super.onAfterCreate();
        // Wraps the list built by onAfterResume and routes row clicks back to onItemClick.
        adapter = new AccountSettingAdapter(this, accountList);
        adapter.setItemClickListener(this);
        listView.setAdapter(adapter);
    }

    // 用做接收返回数据用
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only COMMUNITY_ACTIVITY_REQUEST_CODE_MODIFY is handled; other request codes are ignored.
        switch (requestCode) {
            // 修改用户信息
            case COMMUNITY_ACTIVITY_REQUEST_CODE_MODIFY:
                onModifyResult(resultCode, data);
                break;
        }
    }

    @Override
    public void onItemClick(AccountSettingAdapter.ItemHolder holder, CommunityAccountBean item) {
        // Stored before dispatch so results that arrive later know which row to update.
        itemHolder = holder;
        selectedItem = item;

        switch (item.getType()) {
            // 修改密码
            case 5:
                openChangePassword();
                break;
            // 解绑qq
            case 6:
                showUnbindQqDialog();
                break;
            // 切换账号
            case 9:
                showTabAction();
                break;
            default:
                break;
        }
    }

    @Override
    public void callback(int requestId, Result result) {
        // Results that arrive after the activity has started finishing are dropped.
        if (isFinishing()) {
            return;
        }

        // Every result closes the loading dialog, whichever request it answers.
        if (loadingDialog != null && loadingDialog.isDialogShowing()) {
            loadingDialog.dismiss();
        }

        // statusCode -10 is treated as a network failure for any request.
        if (result.statusCode == -10) {
            if (pendingRequestId == requestId) { // 其他操作网络失败
                selectedItem.setClickable(true);
                itemHolder.refresh();
            } else {
                Toast.makeText(this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
            }
        } else if (result.apiCode == 1084 && requestId == unbindRequestId) {//解绑qq。
            if (result.statusCode == 1) {
                Toast.makeText(this, R.string.toast_unbind_qq_success, Toast.LENGTH_SHORT).show();
                // The manual_logout flag is set for every account except the 体验用户 one.
                if (!AllOnlineApp.sAccount.equals("体验用户")) {
                    PrefsUtil.putBoolean("manual_logout", true);
                }

                AllOnlineApp.qqNickName = "";

                // Restarts from BootActivity with start_program false, then closes this screen and
                // all activities tracked by ActivityStateManager.
                Intent intent = new Intent(this, BootActivity.class);
                intent.putExtra("start_program", false);
                startActivity(intent);
                this.finish();
                ActivityStateManager.finishAll();

            } else {
                Toast.makeText(this, R.string.toast_unbind_qq_failed, Toast.LENGTH_SHORT).show();
            }

        } else if (result.apiCode == 2537 && avatarRequestId == requestId) {
            // 修改头像
            if (result.success) {
                // On success the new avatar path goes into the in-memory user, the local user
                // store and the clicked row, and is returned to the caller as
                // extra_avatar_address.
                AllOnlineApp.getCommunityUser().setImg(avatarPath);
                UserInfoStore.getInstance(AllOnlineApp.mApp.getApplicationContext()).updateAvatar(AllOnlineApp.sAccount, avatarPath);
                selectedItem.setIconPath(avatarPath);
                itemHolder.refresh();
                setResult(RESULT_OK, new Intent().putExtra("extra_avatar_address", avatarPath));
            } else {
                Toast.makeText(this, R.string.toast_mdf_failed, Toast.LENGTH_SHORT).show();
            }
            // The ongoing dialog is hidden whether or not the avatar change succeeded.
            OngoingDialog.hideFrom(getSupportFragmentManager());

        }
    }

    @Override
    public void onOngoingDismiss(boolean cancelled, DialogFragment dialog) {
        // Any dismissal, cancelled or not, clears both ids so that a later avatar result is not
        // applied.
        pendingDialogCode = -1;
        avatarRequestId = -1;
    }

    // 友盟统计用
    private void onListEmpty() {
        // Analytics event with an empty ev_function value; onCreate calls it once.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("ev_function", "");
        MobclickAgent.onEvent(this, "ev_function", map);
    }

    // 切换账号
    private void showTabAction() {
        // 记录Event
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("ev_function", "");
        MobclickAgent.onEvent(this, "ev_function", map);

        // Both logout requests send sAccount, so they must go out before sAccount is cleared
        // further down.
        serviceHelper.logout(hashCode(), AllOnlineApp.sToken.access_token, AllOnlineApp.sAccount);

        //Community
        serviceHelper.logoutCommunity(this.hashCode(), AllOnlineApp.getCommunityUser().getTicket(),
                AllOnlineApp.channelId(AllOnlineApp.mApp));
        // 当注销的时候，把环信的也注销掉
        DemoHelper.getInstance().logout(false, null);

        GeoUtil.release(this);

        // Clears stored session data through currentActivity before the login screen is started.
        SessionCleaner.clear(currentActivity);

        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("fromBoot", false);
        startActivity(intent);
        // Must be checked before sAccount is reset to "" just below; after the reset, the 体验用户
        // check would no longer match.
        if (!AllOnlineApp.sAccount.equals("体验用户")) {
            PrefsUtil.putBoolean("manual_logout", true);
        }
        AllOnlineApp.sAccount = "";
        AllOnlineApp.pushAccount = null;
        AllOnlineApp.pushPassword = null;
        // Closes the activities tracked by ActivityStateManager after LoginActivity has been
        // started.
        ActivityStateManager.finishAll();
    }

    /**
     * 解绑qq对话框
     */
    private void showUnbindQqDialog() {
        // Only the positive button sends the unbind request; the negative button just dismisses
        // the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setTitle(R.string.unbind_qq_title);
        builder.setMessage(R.string.unbind_qq_message);
        builder.setNegativeButton(R.string.cancel_btn_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                // The returned id is kept so callback can recognise the unbind answer.
                unbindRequestId = serviceHelper.unbindQq(hashCode(), sessionKey, AllOnlineApp.sAccount, AllOnlineApp.sToken.access_token);
                loadingDialog = LoadingDialog.show(CaronlineAccountSettingActivity.this, "",
                        getString(R.string.unbing_qq_ongoing_text), true, 30000,
                        new LoadingDialog.LoadingDialogListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Clearing the id makes callback ignore an answer that arrives
                                // after the user cancelled.
                                unbindRequestId = -1;
                            }

                            @Override
                            public void onTimeout(DialogInterface dialog) {
                                // On timeout the id is cleared and a failure toast is shown, so a
                                // success answer that arrives later is ignored.
                                unbindRequestId = -1;
                                Toast.makeText(CaronlineAccountSettingActivity.this, R.string.toast_unbind_qq_failed, Toast.LENGTH_SHORT).show();
                            }
                        });
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    // 修改密码
    private void openChangePassword() {
        // The 体验用户 account cannot change its password and only gets a notice.
        if (AllOnlineApp.sAccount != null && AllOnlineApp.sAccount.equals("体验用户")) {// 自登陆用户修改提示语
            Toast.makeText(this, getString(R.string.modify_warm), Toast.LENGTH_SHORT).show();
        } else {
            // 记录Event
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("ev_function", "");
            MobclickAgent.onEvent(this, "ev_function", map);
            Intent intent = new Intent(this, ModifyPwdActivity.class);
            startActivity(intent);
        }
    }

    private void onModifyResult(int resultCode, Intent data) {
        // Writes the returned extra_community_account_setting_meta text into the last clicked row;
        // results other than RESULT_OK leave the row unchanged.
        if (resultCode == RESULT_OK) {
            // 将返回的数据设置到当前item，并刷新
            selectedItem.setDesc(data.getStringExtra("extra_community_account_setting_meta"));
            itemHolder.refresh();
        }
    }


}
