/*
 * Shows the signed-in account's name and account text, and lets the user go back, switch account,
 * open password change or phone binding, or remove a QQ login binding. onCreate logs an analytics
 * event, loads the layout and registers this screen with the shared ActivityService so that
 * replies reach callback. It then looks up views and sets which rows are visible, fills in text,
 * wires click listeners and reads the stored QQ open id. Unbinding runs through a confirm dialog,
 * a tracked request id and a loading dialog, and ends in callback, which restarts at BootActivity
 * on success. The service registration is removed in onDestroy.
 */
package com.quavivio.app.all.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.R;
import com.quavivio.app.all.service.ActivityService;
import com.quavivio.app.framework.app.ActivityStateManager;
import com.quavivio.app.framework.app.Result;
import com.quavivio.app.framework.util.PrefsUtil;
import com.quavivio.app.framework.util.StringUtils;
import com.quavivio.app.framework.widget.LoadingDialog;
import com.quavivio.app.newbusiness.ui.base.BaseActivityY;
import com.quavivio.app.util.GeoUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Implementing RequestCallback lets ActivityService deliver request results to callback below.
 */
public class AccountCustomerInfoActivity extends BaseActivityY implements OnClickListener, ActivityService.RequestCallback {

    private TextView titleText;
    private ImageButton leftButton;
    private TextView nameText;
    private TextView accountText;
    private ImageView iconView;
    private View nameLayout;
    private RelativeLayout bindPhoneLayout;
    private TextView qqNickNameText;
    private Button switchAccountButton;

    private ActivityService mService;

    private View unbindQqView;
    private String qqOpenId;
    /**
     * Holds the id returned by unbindQq; onCancel and onTimeout set it to -1 so a reply carrying
     * the old id no longer matches in callback.
     */
    private int unbindRequestId;

    /**
     * Loading dialog for the unbind request; callback dismisses it on every path through its
     * finally block.
     */
    private LoadingDialog progressDialog2;

    private View unbindQqNumView;
    private View bindNumView;

    /**
     * Account text read from the screen when the phone-binding row is tapped, passed on as the
     * "account" extra.
     */
    private String phoneAccount;

    /**
     * Loaded from the "ICON" preference only for non-trial accounts, otherwise left at 0.
     */
    private int iconIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Map<String, String> map = new HashMap<String, String>();
        map.put("ev_function", "账户信息");
        MobclickAgent.onEvent(this, "ev_function", map);

        setContentView(R.layout.activity_customer_info);
        // PrefsUtil must be initialised before the reads of "ICON" and "qqOpenID" further down.
        PrefsUtil.init(this);
        mService = ActivityService.getInstance(this);
        // Must stay paired with removeCallback in onDestroy so the service stops calling back into
        // a destroyed screen.
        mService.addCallback(this);

        // The trial-account string acts as a sentinel here, in onClick and in callback; the saved
        // icon is skipped for it.
        if (!AllOnlineApp.sAccount.equals("体验用户")) {//非体验用户
            iconIndex = PrefsUtil.getInt("ICON", 0);
        }
        // This call assigns every view field, so it has to run before fillData and bindListeners,
        // which would otherwise dereference null fields.
        cancelToast();
        fillData();
        bindListeners();

        // Used only as an argument to the unbind request.
        qqOpenId = PrefsUtil.getString("qqOpenID", "");
    }

    private void cancelToast() {
        titleText = (TextView)findViewById(R.id.title_text);
        leftButton = (ImageButton)findViewById(R.id.left_button);
        switchAccountButton = (Button)findViewById(R.id.btn_switch_account);

        nameText = (TextView)findViewById(R.id.tv_name1);
        accountText = (TextView)findViewById(R.id.tv_name2);

        nameLayout = findViewById(R.id.tv_name_layout);
        bindPhoneLayout = (RelativeLayout)findViewById(R.id.tv_bind_phonenum);

        bindNumView = findViewById(R.id.bindNumView);

        qqNickNameText = (TextView)findViewById(R.id.showQQNickNameTV);
        unbindQqNumView = findViewById(R.id.unbindQQNumView);
        unbindQqView = findViewById(R.id.unbind_qq);
        unbindQqView.setOnClickListener(this);
        iconView = (ImageView)findViewById(R.id.personal_icon_iv);

        // Both branches hide the phone-binding row; the unbind row appears only when QQ login is
        // supported and the current session came from a QQ login.
        if (StringUtils.isQqLoginSupported()) {
            bindPhoneLayout.setVisibility(View.GONE);
            bindNumView.setVisibility(View.GONE);
            if (AllOnlineApp.isFromQqLogin) {

                unbindQqView.setVisibility(View.VISIBLE);
                unbindQqNumView.setVisibility(View.VISIBLE);
                // If the nickname is empty, falls back to a generic "unbind this login's QQ"
                // label.
                if (!StringUtils.isEmpty(AllOnlineApp.qqNickName)) {
                    qqNickNameText.setText("解除(" + AllOnlineApp.qqNickName + ")QQ号的绑定");
                } else {
                    qqNickNameText.setText("解除此次登录QQ号的绑定");
                }

            } else {
                unbindQqView.setVisibility(View.GONE);
                unbindQqNumView.setVisibility(View.GONE);
            }
        } else {
            bindPhoneLayout.setVisibility(View.GONE);
            bindNumView.setVisibility(View.GONE);
            unbindQqView.setVisibility(View.GONE);
            unbindQqNumView.setVisibility(View.GONE);
        }
    }

    private void fillData() {
        titleText.setText(R.string.account_info);
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setBackgroundResource(R.drawable.icon_back);

        // Each label is overwritten only when its value is non-empty, so the layout's default text
        // stays otherwise.
        if (!StringUtils.isEmpty(AllOnlineApp.sAccount)) {
            accountText.setText(AllOnlineApp.sAccount);
        }
        if (!StringUtils.isEmpty(AllOnlineApp.sToken.name)) {
            nameText.setText(AllOnlineApp.sToken.name);
        }
    }

    private void bindListeners() {
        leftButton.setOnClickListener(this);
        switchAccountButton.setOnClickListener(this);
        nameLayout.setOnClickListener(this);
        bindPhoneLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Map<String, String> map;
        switch (v.getId()) {
            case R.id.left_button:
                finish();
                break;
            case R.id.btn_switch_account:
                map = new HashMap<String, String>();
                map.put("ev_function", "切换账户");
                MobclickAgent.onEvent(this, "ev_function", map);

                // Uses hashCode() as the caller id; callback reacts only to status -10 or to
                // apiCode 1084 with a matching request id.
                mService.logout(hashCode(), AllOnlineApp.sToken.access_token, AllOnlineApp.sAccount);

                GeoUtil.release(this);
                Intent i = new Intent(this, LoginActivity.class);
                i.putExtra("fromBoot", false);
                startActivity(i);
                // The manual_logout flag is stored only for non-trial accounts, the same rule used
                // after a successful unbind.
                if (!AllOnlineApp.sAccount.equals("体验用户")) {
                    PrefsUtil.putBoolean("manual_logout", true);
                }
                // Cleared so the next session starts without the QQ unbind row.
                AllOnlineApp.isFromQqLogin = false;
                ActivityStateManager.finishAll();
                break;
            case R.id.tv_name_layout:
                // The null check means a null account goes to the password screen instead of
                // showing the trial warning.
                if (AllOnlineApp.sAccount != null && AllOnlineApp.sAccount.equals("体验用户")) {
                    Toast.makeText(AccountCustomerInfoActivity.this, getString(R.string.modify_warm), Toast.LENGTH_SHORT).show();
                } else {
                    map = new HashMap<String, String>();
                    map.put("ev_function", "修改密码");
                    MobclickAgent.onEvent(this, "ev_function", map);

                    startActivity(new Intent(this, ModifyPwdActivity.class));
                }
                break;
            case R.id.tv_bind_phonenum:
                // Taken from the label, so it reflects whatever fillData wrote, or the layout
                // default if the account was empty.
                phoneAccount = accountText.getText().toString();

                Intent intent = new Intent(this, BindPhoneNumActivity.class);
                intent.putExtra("account", phoneAccount);
                startActivity(intent);

                break;
            //解绑QQ号
            case R.id.unbind_qq:
                new AlertDialog.Builder(this).setIcon(R.drawable.ic_launcher).setTitle("温馨提示").setMessage("解绑后需要重新登录，请确定要解绑吗？").setNegativeButton("取消",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The id is stored before the loading dialog appears, so callback can
                        // recognise the reply.
                        unbindRequestId = mService.unbindQq(hashCode(), qqOpenId, AllOnlineApp.sAccount, AllOnlineApp.sToken.access_token);

                        // Cancelling or timing out clears unbindRequestId; only a timeout also
                        // shows the failure toast.
                        progressDialog2 = LoadingDialog.show(AccountCustomerInfoActivity.this, "", "解除QQ号绑定中...", true, 30 * 1000,
                            new LoadingDialog.LoadingDialogListener() {

                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    unbindRequestId = -1;
                                }

                                @Override
                                public void onTimeout(DialogInterface dialog) {
                                    unbindRequestId = -1;
                                    Toast.makeText(AccountCustomerInfoActivity.this, "解除QQ号绑定失败", Toast.LENGTH_SHORT).show();
                                }
                            });
                    }
                }).create().show();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //解除Service注册
        if (mService != null) {
            mService.removeCallback(this);
        }
    }

    @Override
    public void callback(int requestId, Result result) {
        try {
            // A status of -10 is treated as a network error for any request and returns early; the
            // finally block still runs.
            if (result.statusCode == -10) {
                if (progressDialog2 != null) {
                    progressDialog2.dismiss();
                }
                Toast.makeText(AccountCustomerInfoActivity.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                return;
            }

            // 解绑QQ号
            if (result.apiCode == 1084 && requestId == unbindRequestId) {
                // Only statusCode 1 counts as success; any other code shows the failure toast.
                if (result.statusCode == 1) {
                    Toast.makeText(AccountCustomerInfoActivity.this, "成功解除QQ号绑定", Toast.LENGTH_SHORT).show();
                    if (!AllOnlineApp.sAccount.equals("体验用户")) {
                        PrefsUtil.putBoolean("manual_logout", true);
                    }
                    AllOnlineApp.isFromQqLogin = false;
                    Intent intent = new Intent(AccountCustomerInfoActivity.this, BootActivity.class);
                    intent.putExtra("start_program", false);
                    startActivity(intent);
                    finish();
                    // After this screen and all others are finished, the stored QQ open id is
                    // removed so a later unbind cannot reuse it.
                    ActivityStateManager.finishAll();

                    PrefsUtil.remove("qqOpenID");
                } else {
                    Toast.makeText(AccountCustomerInfoActivity.this, "解除QQ号绑定失败", Toast.LENGTH_SHORT).show();
                }
                return;
            }

        } catch (Exception e) {
            // Any exception is printed and swallowed; finally still dismisses the dialog.
            e.printStackTrace();
            return;
        } finally {
            // Runs after every return above, so any callback result closes the loading dialog,
            // including results for unrelated requests.
            if (progressDialog2 != null) {
                progressDialog2.dismiss();
            }

        }
    }

}
