/*
 * Shows the app's About screen: version and build date, contact and ID fields that can be copied,
 * links, and the current update state, and sends a "function used" analytics event on entry.
 * onCreate binds every view and its listeners, then picks the update row's look from either
 * Bugly's upgrade info or the app-wide AllOnlineApp.gUpdateInfo, depending on the app config.
 * Tapping an active update row leads through onClick to handleUpdate, which starts the download or
 * asks first on mobile data. Both update paths and most dialog exits end by finishing this
 * activity.
 */
package com.quavivio.app.all.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.R;
import com.quavivio.app.all.log.LogUploadInfo;
import com.quavivio.app.all.update.UpdateHelper;
import com.quavivio.app.all.widget.TextViewEx;
import com.quavivio.app.framework.app.Result;
import com.quavivio.app.framework.util.DeviceUtils;
import com.quavivio.app.framework.util.NetworkUtil;
import com.quavivio.app.newbusiness.ui.base.BaseActivityY;
import com.quavivio.app.util.AppSettings;
import com.tencent.bugly.beta.Beta;
import com.tencent.bugly.beta.UpgradeInfo;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

/**
 * App About Page.
 */
public class AboutActivity extends BaseActivityY implements View.OnClickListener {

    private final static String qqGroupIds = "100000001,100000002";
    private final static String companyName = "Example Software Ltd.";

    private TextView titleText;
    private ImageButton leftButton;
    private ImageView evaluateIcon;
    private TextView versionText;
    private TextView dateText;
    private TextView newVersionText;
    private TextViewEx authorText;
    private TextViewEx aliasText;
    private TextViewEx cidText;
    private TextViewEx udidText;
    private TextViewEx spareText;
    private TextViewEx qq1Text;
    private TextViewEx qq2Text;
    private View webLayout;
    TextView webUrl;
    private View officialWebLayout;
    TextView officialWebUrl;
    private ImageView spareIcon;

    private View aliasLine;
    private RelativeLayout layoutLine;

    //wechat
    TextViewEx wechatNameText;
    TextViewEx feedbackText;
    private RelativeLayout wechatLayout;
    private RelativeLayout rateLayout;
    private View wechatLine;
    private View feedbackLine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The event is keyed "ev_function" both as the event id and as the map key, so it is
        // grouped with other feature-usage events.
        HashMap<String, String> analyticsMap = new HashMap<String, String>();
        analyticsMap.put("ev_function", "关于");
        MobclickAgent.onEvent(this, "ev_function", analyticsMap);

        setContentView(R.layout.activity_about);

        rateLayout = (RelativeLayout) findViewById(R.id.rate_layout);
        // Tapping the rating row and tapping evaluateIcon (via onClick) both lead to openMarket.
        rateLayout.setOnClickListener((View v) -> openMarket());

        titleText = (TextView)findViewById(R.id.title_text);
        titleText.setText(R.string.about);

        leftButton = (ImageButton)findViewById(R.id.left_button);
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setBackgroundResource(R.drawable.icon_back);
        leftButton.setOnClickListener(this);
        evaluateIcon = (ImageView)findViewById(R.id.iv_evaluate);
        evaluateIcon.setOnClickListener(this);

        versionText = (TextView)findViewById(R.id.version);
        versionText.setText(DeviceUtils.getVersionName(this));

        dateText = (TextView)findViewById(R.id.date);
        String date = DeviceUtils.getBuildDate(this);
        dateText.setText(date);

        aliasLine = findViewById(R.id.aliasViewLine);
        layoutLine = (RelativeLayout) findViewById(R.id.layoutLine);

        webLayout = findViewById(R.id.web_layout);
        webUrl = (TextView)findViewById(R.id.web_url);
        // The target URL is read from the TextView's text at click time, so whatever the view
        // shows is what gets opened. Text that is not a valid URI ends up in the same empty catch
        // as a missing viewer app.
        webLayout.setOnClickListener((View v) -> {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(webUrl.getText().toString()));
                startActivity(intent);
            } catch (Exception e) {
                // no app can open the link
            }
        });

        officialWebLayout = findViewById(R.id.official_web_layout);
        officialWebUrl = (TextView)findViewById(R.id.official_web_url);
        officialWebLayout.setOnClickListener((View v) -> {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(officialWebUrl.getText().toString()));
                startActivity(intent);
            } catch (Exception e) {
                // no app can open the link
            }
        });


        wechatLayout = (RelativeLayout) findViewById(R.id.wechat_ll);
        wechatLine = findViewById(R.id.wechat_line);
        feedbackLine = findViewById(R.id.feedback_line);
        feedbackText = (TextViewEx) findViewById(R.id.feedbackTv);
        // The toast shows only when there was text to copy, so copying an empty field stays
        // silent.
        feedbackText.setOnCopyListener((v, text) -> {
            if (!TextUtils.isEmpty(feedbackText.getText())) {
                Toast.makeText(this, getResources().getString(R.string.feed_back_qq_copy), Toast.LENGTH_SHORT).show();
            }
        });
        wechatNameText = (TextViewEx) findViewById(R.id.tv_wechat_name);

        // Unlike the other fields, the WeChat name is copied by tapping the whole row, which calls
        // copy() on the view directly.
        wechatLayout.setOnClickListener((View v) -> {
            if (!TextUtils.isEmpty(wechatNameText.getText())) {
                wechatNameText.copy();
                Toast.makeText(this, getResources().getString(R.string.wechat_name_copy), Toast.LENGTH_SHORT).show();
            }
        });

        aliasText = (TextViewEx) findViewById(R.id.aliasTv);

        // cidText is assigned a few lines below. That is fine because a click can only arrive
        // after onCreate returns, but the listener must not run any earlier.
        layoutLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(cidText.getText())) {
                    Toast.makeText(AboutActivity.this, "ID 已被复制到剪切板", Toast.LENGTH_SHORT).show();
                    cidText.copy();
                }
            }
        });
        cidText = (TextViewEx) findViewById(R.id.cidTv);
        // This listener only shows a toast and fires after the view has copied its text. The row
        // listener above calls copy() explicitly, so a row tap can show both this toast and the
        // row's own.
        cidText.setOnCopyListener(new TextViewEx.OnCopyListener() {
            @Override
            public void onCopy(View tv, CharSequence text) {
                if (!TextUtils.isEmpty(cidText.getText())) {
                    Toast.makeText(AboutActivity.this, "Cid 已被复制到剪切板", Toast.LENGTH_SHORT).show();
                }
            }
        });

        udidText = (TextViewEx) findViewById(R.id.udidTv);
        findViewById(R.id.udid_layout).setOnClickListener(this);
        qq1Text = (TextViewEx) findViewById(R.id.tve_qq1);
        qq1Text.setOnCopyListener(new TextViewEx.OnCopyListener() {
            @Override
            public void onCopy(View tv, CharSequence text) {
                if (!TextUtils.isEmpty(qq1Text.getText())) {
                    Toast.makeText(AboutActivity.this, qq1Text.getText().toString()+"已被复制到剪切板", Toast.LENGTH_SHORT).show();
                }
            }
        });
        qq2Text = (TextViewEx) findViewById(R.id.tve_qq2);
        qq2Text.setOnCopyListener(new TextViewEx.OnCopyListener() {
            @Override
            public void onCopy(View tv, CharSequence text) {
                if (!TextUtils.isEmpty(qq2Text.getText())) {
                    Toast.makeText(AboutActivity.this, qq2Text.getText().toString()+"已被复制到剪切板", Toast.LENGTH_SHORT).show();
                }
            }
        });

        authorText = (TextViewEx) findViewById(R.id.authorTv);
        findViewById(R.id.log_layout).setOnClickListener(this);
        String lang = AppSettings.language;
        if (!TextUtils.isEmpty(lang) && lang.contains("zh")) {
            layoutLine.setVisibility(View.VISIBLE);
            aliasLine.setVisibility(View.VISIBLE);
        } else {
            layoutLine.setVisibility(View.VISIBLE);
            aliasLine.setVisibility(View.VISIBLE);
        }
        aliasText.setText("");
        // getGpnsRegId returns null when nothing is stored, and TextView shows null as empty, so
        // the copy handlers then see empty text and do nothing.
        cidText.setText(getGpnsRegId(this));
        authorText.setText(companyName);

        newVersionText = (TextView)findViewById(R.id.new_version);

            // With the Bugly agent, a null UpgradeInfo means no newer build is known. The row is
            // then disabled with no icon, and it gets no click listener.
            if(AllOnlineApp.getAppConfig().isBuglyUpgradeAgent()){
                UpgradeInfo result = Beta.getUpgradeInfo();
                if(result==null){
                    newVersionText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    newVersionText.setEnabled(false);
                    newVersionText.setText(getString(R.string.new_version_text));
                }else{
                    // Example: if Bugly reports versionName "2.1.0", the row reads the download
                    // label followed by "2.1.0", turns opaque orange (ARGB 0xFFFF6600) with an
                    // icon, and becomes clickable.
                    newVersionText.setText(getString(R.string.download_new_version_text)+ result.versionName);
                    newVersionText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_more_7, 0, 0, 0);
                    newVersionText.setTextColor(0xFFFF6600);
                    newVersionText.setOnClickListener(this);
                }
            }else{
                // Without Bugly there are three states: update available (clickable row), checked
                // but nothing newer (disabled row), or no check result yet (gUpdateInfo null),
                // where the row is blanked and hidden but still takes up layout space.
                if (AllOnlineApp.gUpdateInfo != null && AllOnlineApp.gUpdateInfo.update) {
                    newVersionText.setText(getString(R.string.download_new_version_text)
                            + AllOnlineApp.gUpdateInfo.verName);
                    newVersionText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_more_7, 0, 0, 0);
                    newVersionText.setTextColor(0xFFFF6600);
                    newVersionText.setOnClickListener(this);
                } else if (AllOnlineApp.gUpdateInfo != null && !AllOnlineApp.gUpdateInfo.update) {
                    newVersionText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    newVersionText.setEnabled(false);
                    newVersionText.setText(getString(R.string.new_version_text));
                } else {
                    newVersionText.setText("");
                    newVersionText.setVisibility(View.INVISIBLE);
                }
            }
    }

    /**
     * Returns the stored "REG_ID" preference, or null if it was never saved.
     */
    public String getRegId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("REG_ID",
                Context.MODE_PRIVATE);
        String regId = prefs.getString("REG_ID", null);
        return regId;
    }
    /**
     * Reads the ID shown in the Cid row from its own preferences file. It returns null if absent
     * and logs the value at error level each time.
     */
    public String getGpnsRegId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("GPNS_REG_ID",
                Context.MODE_PRIVATE);
        String gpnsRegId = prefs.getString("GPNS_REG_ID", null);
        Log.e("ttt","uniqueID : " + gpnsRegId);
        return gpnsRegId;
    }

    /**
     * The first three cases compare against the view fields held by this activity, while the last
     * two compare resource ids, because those rows were never stored in fields.
     */
    @Override
    public void onClick(View view) {
        if (view == leftButton) {
            finish();
        }else if (view == newVersionText) {
            handleUpdate();
        }else if (view == evaluateIcon) {
            openMarket();
        } else if (view.getId() == R.id.udid_layout) {
            startActivity(new Intent(this, IdActivity.class));
        } else if (view.getId() == R.id.log_layout) {
            // The upload runs on a new thread because it makes a network call. With no network or
            // no API client it returns silently, so the user gets no toast.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    LogUploadInfo logUploadInfo = new LogUploadInfo(AllOnlineApp.mApp);
                    if (!NetworkUtil.getInstance().isNetworkAvailable() || null == AllOnlineApp.mApiClient) {
                        return;
                    }
                    final Result result1 = AllOnlineApp.mApiClient.uploadLog(logUploadInfo);
                    // The Toast calls have to run on the main thread, so the result is posted to
                    // the main looper; a zero delay just queues it.
                    Handler mainHandler = new Handler(getMainLooper());
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // statusCode 1 shows the success string and -1 the failure string.
                                // Any other code shows the server's errorMessage, which may be
                                // empty or null; the surrounding catch only logs if the Toast call
                                // throws.
                                if (result1.statusCode == 1) {
                                    Toast.makeText(AboutActivity.this, getApplicationContext().getString(R.string.upload_log_success), Toast.LENGTH_SHORT).show();
                                } else if (result1.statusCode == -1) {
                                    Toast.makeText(AboutActivity.this, getApplicationContext().getString(R.string.upload_log_fail), Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(AboutActivity.this, result1.errorMessage, Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }, 0);
                }
            }).start();

        }
    }

    final void startBuglyDownload() {
        Beta.startDownload();
    }

    /**
     * Only network types 40, 50 and 0 are handled. Any other value does nothing and leaves the
     * activity open.
     */
    private void handleUpdate() {
        int type = NetworkUtil.getNetworkType(getApplicationContext());
        if (type == 40) { // Wi-Fi
            if(AllOnlineApp.getAppConfig().isBuglyUpgradeAgent()){
                startBuglyDownload();
            }else {
                // The boolean passed to showUpdate is true here and false on the mobile-data
                // confirmation path, so UpdateHelper can tell which network the user confirmed on.
                UpdateHelper.showUpdate(this,AllOnlineApp.gUpdateInfo,true);
            }
            finish();
        } else if (type == 50) { // mobile data
            showMobileNetworkDialog();
        } else if (type == 0) { // no network
            Toast.makeText(this, "当前网络不可用，请稍候重试",
                    Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void showMobileNetworkDialog() {
        Dialog dialog = new AlertDialog.Builder(this).create();
        // The custom layout is set on the window after show(), because AlertDialog installs its
        // own content when it is first shown and would otherwise replace this layout.
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean isConsume = false;
                // Back dismisses the dialog and also finishes the activity, the same as Cancel.
                // Other keys are not consumed, so normal handling still applies.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                    finish();
                    isConsume = true;
                }
                return isConsume;
            }
        });
        Window window = dialog.getWindow();
        window.setContentView(R.layout.dialog_mobile);
        View sure = window.findViewById(R.id.dialog_sure);
        // Confirming starts the same download path as Wi-Fi, except for the flag, then closes both
        // the dialog and the activity.
        sure.setOnClickListener((View v) -> {
            if(AllOnlineApp.getAppConfig().isBuglyUpgradeAgent()){
                startBuglyDownload();
            }else {
                UpdateHelper.showUpdate(this,AllOnlineApp.gUpdateInfo,false);
            }
            dialog.dismiss();
            finish();
        });
        View cancel = window.findViewById(R.id.dialog_cancel);
        cancel.setOnClickListener(v -> {
            dialog.dismiss();
            finish();
        });
    }

    final void openMarket() {
        try
        {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + getPackageName()));
            startActivity(intent);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Toast.makeText(this, R.string.error_no_market, Toast.LENGTH_SHORT).show();
        }
    }
}
