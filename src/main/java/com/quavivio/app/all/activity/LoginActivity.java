/*
 * Drives the login screen: it fills the account and password fields from the stored account
 * history, lets the user pick or delete a history entry, and sends one of three logins through the
 * shared ActivityService: account and password, QQ through the Tencent SDK, or a trial account
 * started from the exit dialog. Every server reply comes back through callback(), which checks the
 * reply's apiCode against the request id saved when that call was made, then sends the next
 * request in the chain. An account login goes on to sub-account and device loading, then device
 * states, then saveDeviceStates, then onLoginSuccess, which opens the main tabs or the pattern
 * lock screen and finishes. Results are kept in static AllOnlineApp fields, PrefsUtil and the
 * DeviceManager singleton, and every request needs the server domain (AllOnlineApp.sHost and
 * sTime), which requestDomain fetches at start.
 */
package com.quavivio.app.all.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.AppState;
import com.quavivio.app.all.DeviceManager;
import com.quavivio.app.all.R;
import com.quavivio.app.all.appWidget.MultiprocessSharedPreferences;
import com.quavivio.app.all.appWidget.WidgetProvider;
import com.quavivio.app.all.appWidget.WidgetUpdateStateService;
import com.quavivio.app.all.bean.Account;
import com.quavivio.app.all.bean.Device;
import com.quavivio.app.all.bean.DeviceState;
import com.quavivio.app.all.bean.DomainAdd;
import com.quavivio.app.all.bean.SubAccount;
import com.quavivio.app.all.bean.Token;
import com.quavivio.app.all.dialog.CommonDialog;
import com.quavivio.app.all.performReport.PerformanceReporter;
import com.quavivio.app.all.service.ActivityService;
import com.quavivio.app.all.service.GpnsBinder;
import com.quavivio.app.all.widget.ClearEditView;
import com.quavivio.app.all.widget.LoadingDialog;
import com.quavivio.app.all.widget.PromptDialog;
import com.quavivio.app.framework.app.BaseActivity;
import com.quavivio.app.framework.app.BaseApiClient;
import com.quavivio.app.framework.app.Result;
import com.quavivio.app.framework.util.CryptoUtils2;
import com.quavivio.app.framework.util.NetworkUtil;
import com.quavivio.app.framework.util.PrefsUtil;
import com.quavivio.app.framework.util.ProgressDialogUtil;
import com.quavivio.app.framework.util.StringUtils;
import com.quavivio.app.util.AppSettings;
import com.quavivio.app.util.ServerChecker;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login screen activity; it is its own ActivityService callback target and the listener for both
 * of its dialogs, so dialog buttons and server replies all land on methods of this class.
 */
@SuppressLint("DefaultLocale")
public class LoginActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener, ActivityService.RequestCallback,
        LoadingDialog.OnBindListener, PromptDialog.OnActionListener {
    public static final String FROM_KEY = "from";
    public static final String DAILY_REDPACKET_KEY = "daily_redpacket";
    /**
     * Static and created in onCreate only when the app language contains "zh"; the QQ login row is
     * shown under the same condition, which is what keeps QQ actions from reaching this field
     * while it is still null.
     */
    private static Tencent tencent;
    /**
     * Set from the "FromRock" intent extra; when true, the password field is left blank even if a
     * stored password is known.
     */
    private boolean fromRock;
    /**
     * 是否是QQ登录方式
     */
    private boolean qqLogin;

    private Button loginButton;
    private ClearEditView accountInput;
    private ClearEditView passwordInput;
    private ListView accountHistoryList;
    private CheckBox rememberPasswordBox;
    private TextView registerButton;
    private CheckBox historyCheckBox;
    private CheckBox multiAccountCheckBox;
    private View mainLayout;
    private ImageView submitImage;
    /**
     * Holds the account and password of the login in progress; they are refilled from the inputs
     * on each login tap, and onLoginSuccess and saveAccount later read them.
     */
    private String accountName = "";
    private String password = "";
    private String language;
    private int iconType = 0;
    private boolean fromBoot;
    private boolean networkErrorShown;
    private boolean startProgram = false;
    private boolean loginInProgress = false;
    /**
     * Decrypts history passwords to fill the password field and encrypts the typed password in
     * saveAccount, always with the same key string.
     */
    private CryptoUtils2 cipher;
    /**
     * The full stored history, loaded from AllOnlineApp.mDb; the adapter shows either this list or
     * the matchedAccounts subset.
     */
    private ArrayList<Account> accounts;
    private AccountAdapter historyAdapter;
    private ImageView backButton;
    /**
     * Sent as the push type with every login request and copied to AllOnlineApp.pushUmeng for the
     * background push bind.
     */
    private String pushType = "gpns";
    private RelativeLayout qqLoginLayout;
    private TextView loginProblemView;
    /**
     * Reused on every text change: it is cleared and refilled with the history entries whose
     * account contains the typed text.
     */
    private ArrayList<Account> matchedAccounts = new ArrayList<Account>();
    private Handler handler = new Handler();
    private Boolean modifyPasswordFlag = false;
    private int attemptCount = 0;
    private boolean pendingFlag = false;
    private int pendingId;
    private SessionHelper sessionHelper;
    private View historyDivider;
    private Token token;
    private TextView qqLoginButton;
    /**
     * Each *RequestId field keeps the id returned by the matching apiService call; callback() acts
     * on a reply only when both apiCode and id match, so a reply whose id is not the latest one
     * stored for that step is ignored.
     */
    private int loginRequestId;
    /**
     * Starts at -1 and is only assigned when a trial login asks for nearby devices.
     */
    private int locationRequestId = -1;
    private int bindRequestId;
    private int qqLoginRequestId;
    private int deviceRequestId;
    private int deviceStateRequestId;
    private int tryLoginRequestId;
    private int accountInfoRequestId;
    private UserInfo qqUserInfo;
    private String qqNickname;
    private ActivityService apiService;
    /**
     * The DeviceManager singleton that receives the root account, sub-accounts, devices and states
     * before the next screen opens.
     */
    private DeviceManager deviceStore;
    String qqOpenId;
    /**
     * Shared prompt and progress dialog; many handlers dismiss it and set it to null, and
     * showProgressDialog rebuilds it on demand.
     */
    PromptDialog loadingDialog;
    /**
     * Dialog that collects a phone number and verification code; its confirm button reaches
     * onBindConfirm.
     */
    private LoadingDialog tipDialog;
    private boolean performReportSent = false;
    /**
     * Starts from the "remember_pass" preference (true when unset), follows the checkbox, and is
     * written back in saveAccount.
     */
    private boolean rememberPassword;

    private int secretClickCount = 0;// 点击计数
    private boolean launchFromNotification;//是否由通知消息启动
    private int domainRequestId;
    /**
     * Assigned when a trial login succeeds.
     */
    private String trialAccount;

    private static ArrayList<Integer> ids = new ArrayList<Integer>();

    /**
     * Shows loadingDialog, building a new one if an earlier handler set it to null. runOnUiThread
     * runs the body at once on the main thread, so a setMessage call that follows on the main
     * thread finds a non-null dialog; from any other thread the body is only posted and runs
     * later.
     */
    private void showProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // No dialog is shown once the activity is finishing, since that would leak its
                // window.
                if (!isFinishing()) {
                    if (null == loadingDialog) {
                        loadingDialog = new PromptDialog(LoginActivity.this, R.style.Dialog,
                                LoginActivity.this);
                    }
                    loadingDialog.show();
                }
            }
        });
    }

    /**
     * Shows the phone-binding dialog, rebuilding it if onBindConfirm set it to null.
     */
    private void showTipDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null == tipDialog) {
                    tipDialog = new LoadingDialog(LoginActivity.this, R.style.Dialog, LoginActivity.this);
                }
                tipDialog.show();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the BaseActivity check reports true, the rest of setup is skipped: no views,
        // listeners or service callback are set up.
        if (isRestarted())
            return;
        setContentView(R.layout.login_new);
        deviceStore = DeviceManager.getInstance();
        launchFromNotification = getIntent().getBooleanExtra(
                "extra_launch_from_notification", false);
        // PrefsUtil has to be initialised before the first put or get below.
        PrefsUtil.init(this);
        // Cleared on every entry to this screen; onLoginSuccess sets it back to true only after a
        // plain account login.
        PrefsUtil.put("login_after", false);
        rememberPassword = PrefsUtil.getBoolean("remember_pass", true);// 默认记住密码

        sessionHelper = new SessionHelper(this);
        sessionHelper.setLocale(AppSettings.locale);
        apiService = ActivityService.getInstance(this);
        // Registers this activity for server replies; onDestroy removes it again.
        apiService.addCallback(this);
        // Prebuilt here so the GPS prompt below can call setMessage on it at once.
        loadingDialog = new PromptDialog(this, R.style.Dialog, this);
        loadingDialog.setCanceledOnTouchOutside(false);

        tipDialog = new LoadingDialog(this, R.style.login_dialog, this);
        tipDialog.setCanceledOnTouchOutside(false);

        if (AppSettings.language != null && AppSettings.language.contains("zh")) {
            tencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
        }

        // initViews has to run first, because initAccountData writes into the inputs and
        // bindListeners attaches to the views it finds.
        initViews();
        initAccountData();

        bindListeners();
        //判断GPS是否打开
        if (PrefsUtil.getBoolean("key_list_preference_gps_remind", false)) {
            if (!NetworkUtil.isGpsEnabled(this)) {
                showProgressDialog();
                loadingDialog.setMessage(getResources().getString(R.string.tips_gps));
                loadingDialog.showGpsButtons();
                loadingDialog.setCanceledOnTouchOutside(true);
            }
        }

        // Fetches the server domain now if none is known, so a later login tap can be sent
        // straight away.
        requestDomain();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked again on each resume, since AppSettings.language may have changed while another
        // screen was open.
        updateQqLoginVisibility();
        // After a boot launch, the performance start time is stamped at most once, until
        // PerformanceReporter reports that it has been sent.
        if (fromBoot && !PerformanceReporter.getInstance(this).isReported()) {
            performReportSent = true;
            PerformanceReporter.getInstance(this).setStartTime(System.currentTimeMillis());
        }
    }

    /**
     * With no valid QQ session, starts the SDK login, which reports to qqLoginListener. With a
     * valid session it logs out of the SDK and then asks for the user profile.
     */
    public void showTabDialog() {

        if (!tencent.isSessionValid()) {
            tencent.login(this, "all", qqLoginListener);

        } else {
            tencent.logout(this);
            fetchQqUserInfo();
        }
    }

    /**
     * On authorisation the open id is stored in memory and in preferences, the token is handed to
     * the SDK, and the profile request then starts the server-side QQ login.
     */
    IUiListener qqLoginListener = new QqAuthListener() {
        @Override
        protected void onQqAuthorized(JSONObject jsonObject) {
            String openId = jsonObject.optString("openid");
            qqOpenId = openId;
            PrefsUtil.put("qqOpenID", qqOpenId);
            saveQqToken(jsonObject);
            fetchQqUserInfo();
        }
    };

    /**
     * Requests the QQ profile, but only while the SDK session is valid; every outcome of the
     * request either sends the server QQ login or dismisses the progress dialog.
     */
    final void fetchQqUserInfo() {
        if (tencent != null && tencent.isSessionValid()) {
            IUiListener listener = new IUiListener() {

                @Override
                public void onError(UiError e) {
                    try {
                        if (TextUtils.isEmpty(qqOpenId) || StringUtils.isEmpty(AllOnlineApp.sHost)) {
                            if (null != loadingDialog) {
                                loadingDialog.dismiss();
                            }
                            String tip = e.errorMessage + "(" + e.errorCode + ")";
                            Toast.makeText(LoginActivity.this, tip, Toast.LENGTH_SHORT).show();
                        } else {
                            qqLogin = true;
                            AllOnlineApp.isFromQqLogin = true;
                            qqLoginRequestId = apiService.qqLogin(hashCode(), qqNickname, qqOpenId);
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }

                @Override
                public void onComplete(Object arg0) {
                    try {
                        JSONObject json = new JSONObject(arg0.toString());
                        String nickName = json.optString("nickname");
                        qqNickname = nickName;
                        qqLogin = true;

                        AllOnlineApp.isFromQqLogin = true;
                        AllOnlineApp.qqNickName = qqNickname;

                        showProgressDialog();
                        if (TextUtils.isEmpty(qqOpenId) || StringUtils.isEmpty(AllOnlineApp.sHost)) {
                            Toast.makeText(LoginActivity.this, "QQ登录未返回", Toast.LENGTH_SHORT).show();
                            if (null != loadingDialog) {
                                loadingDialog.dismiss();
                            }
                        } else {
                            qqLoginRequestId = apiService.qqLogin(hashCode(), qqNickname, qqOpenId);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (null != loadingDialog) {
                            loadingDialog.dismiss();
                        }
                    }
                }

                @Override
                public void onCancel() {
                    if (null != loadingDialog) {
                        loadingDialog.dismiss();
                    }
                }
            };
            qqUserInfo = new UserInfo(this, tencent.getQQToken());
            qqUserInfo.getUserInfo(listener);
        }
    }

    /**
     * Hands the access token and open id to the static Tencent instance only when all three fields
     * are non-empty. getString throws when a key is missing, and that exception is swallowed, so
     * the SDK state stays as it was.
     */
    public static void saveQqToken(JSONObject jsonObject) {
        try {
            String accessToken = jsonObject.getString("access_token");
            String expiresIn = jsonObject.getString("expires_in");
            String openId = jsonObject.getString("openid");
            if (!TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(expiresIn) && !TextUtils.isEmpty(openId)) {
                tencent.setAccessToken(accessToken, expiresIn);
                tencent.setOpenId(openId);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Base auth listener: it ignores null or empty replies and passes a real reply to
     * onQqAuthorized, which subclasses override.
     */
    class QqAuthListener implements IUiListener {

        @Override
        public void onComplete(Object response) {
            if (null == response)
                return;
            // The reply is cast straight to JSONObject, so any other type would throw here.
            JSONObject jsonResponse = (JSONObject) response;
            if (null != jsonResponse && jsonResponse.length() == 0) {
                return;
            }
            onQqAuthorized((JSONObject) response);

        }

        protected void onQqAuthorized(JSONObject jsonObject) {
        }

        @Override
        public void onError(UiError uiError) {
            ProgressDialogUtil.show(LoginActivity.this, "QQ授权登录失败");
            ProgressDialogUtil.dismiss();
        }

        @Override
        public void onCancel() {
            ProgressDialogUtil.dismiss();
        }

    }

    private void initViews() {
        // Read here because initAccountData uses it to decide whether to prefill the password.
        fromRock = getIntent().getBooleanExtra("FromRock", false);
        backButton = ((ImageView) findViewById(R.id.back_btn));
        registerButton = ((TextView) findViewById(R.id.register_btn));
        accountInput = ((ClearEditView) findViewById(R.id.et_account));
        passwordInput = ((ClearEditView) findViewById(R.id.et_pass));
        historyCheckBox = ((CheckBox) findViewById(R.id.cb_history));
        multiAccountCheckBox = ((CheckBox) findViewById(R.id.cb_hh));
        loginButton = ((Button) findViewById(R.id.btn_login));
        rememberPasswordBox = ((CheckBox) findViewById(R.id.checkbox_password));
        accountHistoryList = ((ListView) findViewById(R.id.lv_account_history));
        historyDivider = findViewById(R.id.devider4);
        submitImage = (ImageView) findViewById(R.id.submit_pic);
        // Wires the hidden gesture on the submit image that opens the internal login page.
        bindSecretClick(submitImage);
        mainLayout = findViewById(R.id.mainLayoutView);
        // A touch on the background hides the soft keyboard. Returning true consumes the touch, so
        // the background does nothing else with it.
        mainLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (null != imm)
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                return true;
            }
        });

        qqLoginLayout = (RelativeLayout) findViewById(R.id.problem_qqlogin_layout);
        loginProblemView = (TextView) findViewById(R.id.login_problem);
        qqLoginButton = (TextView) findViewById(R.id.qq_login);
        // Called here once the views exist; onResume calls it again.
        updateQqLoginVisibility();
    }

    // 长按后再点击超过4次进入内部登录页
    private void bindSecretClick(View view) {
        // A long press sets the count to 1. Returning false lets the same touch also count as a
        // click, which raises it to 2, so three more taps reach 5 and the fourth tap after that
        // opens the page. The count is never reset, so after that every tap opens it.
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                secretClickCount = 1;
                return false;
            }
        });

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (secretClickCount > 4) {
                    Intent intent = new Intent(LoginActivity.this, LogInInnerActivity.class);
                    startActivity(intent);
                } else if (secretClickCount > 0) {
                    secretClickCount++;
                }
            }
        });
    }

    /**
     * QQ login and the register button are shown only when the language contains "zh", the same
     * condition under which onCreate creates the Tencent instance.
     */
    private void updateQqLoginVisibility() {
        String language = AppSettings.language;
        if (language != null && language.contains("zh")) {
            qqLoginLayout.setVisibility(View.VISIBLE);
            registerButton.setVisibility(View.VISIBLE);
        } else {
            qqLoginLayout.setVisibility(View.GONE);
            registerButton.setVisibility(View.GONE);
        }
    }

    private void initAccountData() {
        // Explicit account and password extras take priority. When either one is empty, the most
        // recent history entry is used instead, and nothing is filled when there is no history.
        accountName = getIntent().getStringExtra("account");
        password = getIntent().getStringExtra("password");
        if (getIntent() != null) {
            fromBoot = getIntent().getBooleanExtra("fromBoot", false);
            startProgram = getIntent().getBooleanExtra("start_program", false);
        }

        cipher = new CryptoUtils2();

        accounts = new ArrayList<Account>();
        accounts.addAll(AllOnlineApp.mDb.getAccounts());

        // The history and multi-account checkboxes appear only when there are at least two stored
        // accounts; with a single account there is nothing to choose from.
        if (accounts != null && accounts.size() > 1) {
            historyCheckBox.setVisibility(View.VISIBLE);
            multiAccountCheckBox.setVisibility(View.VISIBLE);
        } else {
            historyCheckBox.setVisibility(View.GONE);
            multiAccountCheckBox.setVisibility(View.GONE);
        }

        // ICON is read from preferences with 0 as the default.
        iconType = PrefsUtil.getInt("ICON", 0);

        if (StringUtils.isEmpty(accountName) || StringUtils.isEmpty(password)) {
            if (accounts != null && accounts.size() > 0) {
                accountName = accounts.get(0).account;
                // History passwords are stored encrypted and are decrypted here. An entry saved
                // with "remember password" off has an empty password.
                password = cipher.decrypt("PASSWORD_KEY_PLACEHOLDER", accounts.get(0).password);
                accountInput.setText(accountName);
                if (fromRock) {
                    passwordInput.setText("");
                } else {
                    passwordInput.setText(password);
                }
            }
        } else {
            accountInput.setText(accountName);
            if (fromRock) {
                passwordInput.setText("");
            } else {
                passwordInput.setText(password);
            }
        }
        historyAdapter = new AccountAdapter(this);
        accountHistoryList.setAdapter(historyAdapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The two Tencent SDK request codes are handled only when the SDK's result code comes
        // back: login data goes to qqLoginListener, and the profile code fetches the user info
        // again.
        if (requestCode == 10100) {// QQ登录
            if (resultCode == 10101) {
                tencent.handleLoginData(data, qqLoginListener);
            }
        } else if (requestCode == 10102) {// 获取QQ登录用户信息
            if (resultCode == 10101) {
                fetchQqUserInfo();
            }
        } else {
            // Request 1001 is the change-password screen started from onModifyPasswordClick. On
            // RESULT_OK the login goes on, and the per-account prompt flag is already false, so
            // the prompt does not show again.
            if (resultCode == RESULT_OK && requestCode == 1001) {
                modifyPasswordFlag = data.getBooleanExtra("modifyPassword", false);
                onLoginSuccess();
            }
        }
    }

    @SuppressLint("DefaultLocale")
    private void bindListeners() {
        accountInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @SuppressLint("DefaultLocale")
            @Override
            public void afterTextChanged(Editable s) {
                // Non-empty text filters the history with a case-insensitive substring match; for
                // example "ab" matches both "Abc01" and "xAB". Empty text clears the password and
                // hides the list.
                if (!StringUtils.isEmpty(s.toString())) {
                    if (accounts != null && accounts.size() > 0) {
                        matchedAccounts.clear();
                        for (int i = 0; i < accounts.size(); i++) {
                            if ((accounts.get(i).account).toLowerCase().contains(s.toString().toLowerCase())) {
                                Account account = accounts.get(i);
                                matchedAccounts.add(account);
                            }
                        }

                        // With no matches the list is hidden, but the adapter keeps its previous
                        // items.
                        if (matchedAccounts != null && matchedAccounts.size() > 0) {
                            accountHistoryList.setVisibility(View.VISIBLE);
                            historyDivider.setVisibility(View.VISIBLE);
                            historyAdapter.setAccounts(matchedAccounts);
                        } else {
                            accountHistoryList.setVisibility(View.GONE);
                            historyDivider.setVisibility(View.GONE);
                        }
                    }
                } else {
                    passwordInput.setText("");
                    accountHistoryList.setVisibility(View.GONE);
                    historyDivider.setVisibility(View.GONE);
                }
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The account is trimmed but the password is not, so surrounding spaces are part
                // of the password sent.
                accountName = accountInput.getText().toString().trim();
                password = passwordInput.getText().toString();
                if (StringUtils.isEmpty(accountName)) {
                    Toast.makeText(LoginActivity.this, R.string.account_not_null, Toast.LENGTH_SHORT).show();
                } else if (StringUtils.isEmpty(password)) {
                    Toast.makeText(LoginActivity.this, R.string.password_not_null, Toast.LENGTH_SHORT).show();
                } else if (!StringUtils.isEmpty(password) && password.length() < 2) {
                    Toast.makeText(LoginActivity.this, R.string.pwd_low, Toast.LENGTH_SHORT).show();
                } else {
                    startLogin();
                }
            }
        });

        rememberPasswordBox.setChecked(rememberPassword);
        rememberPasswordBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    rememberPassword = true;
                } else {
                    rememberPassword = false;
                }

            }
        });

        historyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The adapter is reset to the full history both when the box is checked and when
                // it is unchecked, so the next opening shows every account.
                historyAdapter.setAccounts(accounts);
                if (isChecked) {
                    accountHistoryList.setVisibility(View.VISIBLE);
                    historyDivider.setVisibility(View.VISIBLE);
                } else {
                    accountHistoryList.setVisibility(View.GONE);
                    historyDivider.setVisibility(View.GONE);
                }
            }
        });
        accountHistoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picking an entry fills both fields. Setting the account text fires the text
                // watcher, which shows the filtered list again, so the list is hidden at the end,
                // after both setText calls.
                Account account = (Account) historyAdapter.getItem(position);
                accountName = account.account;
                password = cipher.decrypt("PASSWORD_KEY_PLACEHOLDER", account.password);
                accountInput.setText(accountName);
                passwordInput.setText(password);
                // The cursor is moved to the end only in the field that has focus.
                if (!StringUtils.isEmpty(accountName) && accountInput.isFocused()) {
                    accountInput.setSelection(accountName.length());
                }

                if (!StringUtils.isEmpty(password) && passwordInput.isFocused()) {
                    passwordInput.setSelection(password.length());
                }
                historyCheckBox.setChecked(false);
                accountHistoryList.setVisibility(View.GONE);
                historyDivider.setVisibility(View.GONE);
            }
        });
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("ev_function", "注册");
                MobclickAgent.onEvent(LoginActivity.this, "ev_function", map);
                // Registration only shows a confirm message in the shared dialog; nothing is sent
                // to the server.
                showProgressDialog();
                loadingDialog.setMessage(getString(R.string.register_message1), getString(R.string.register_message2), getString(R.string.register_message3_t1));
                loadingDialog.showConfirmButton();
            }
        });
        qqLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("ev_function", "QQ登录");
                MobclickAgent.onEvent(LoginActivity.this, "ev_function", map);
                // QQ login starts only when a network is reachable; otherwise a toast is shown.
                if (NetworkUtil.isNetworkAvailable(LoginActivity.this)) {
                    showTabDialog();
                } else {
                    Toast.makeText(LoginActivity.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("ev_function", "关闭登录");
                MobclickAgent.onEvent(LoginActivity.this, "ev_function", map);
                // Closing the screen does not finish it; it offers the trial login instead, and
                // onBackPressed does the same.
                showExitDialog();
            }
        });

        loginProblemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("ev_function", "新用户");
                MobclickAgent.onEvent(LoginActivity.this, "ev_function", map);
                // The new-user prompt needs a network; its confirm leads to onNewUserClick.
                if (NetworkUtil.isNetworkAvailable(LoginActivity.this)) {
                    showProgressDialog();
                    loadingDialog.setMessage(getString(R.string.new_user_reminder), getString(R.string.forget_passward));
                    loadingDialog.showConfirmButton();
                } else {
                    Toast.makeText(LoginActivity.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void showExitDialog() {
        // Confirm dialog offered on back or close. Cancel only dismisses it, and the dialog cannot
        // be dismissed by back or by touching outside it.
        final CommonDialog dialog = new CommonDialog(this, R.style.MyDialog)
                .setWidthRatio(0.7f).setTitleVisibility(0).setTitle(getString(R.string.dialog_hint))
                .setIconVisibility(0).setMessage(getString(R.string.dialog_goto_exp))
                .setPositiveText(getString(R.string.ok)).setNegativeText(R.string.cancel);
        dialog.setNegativeListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Assigns -1 to BootActivity.launchState before the trial login request is sent.
                BootActivity.launchState = -1;
                // The trial account logs in (1023 below) and its devices are loaded before the tab host opens.
                dialog.dismiss();
                showProgressDialog();
                // The id is kept so callback() accepts only this trial reply under apiCode 1023.
                tryLoginRequestId = apiService.loginTry(hashCode(), "体验用户");
            }
        });
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On each touch-down outside both the history list and its checkbox, the checkbox is
        // unchecked, and its listener then hides the list. A hidden list yields an empty
        // rectangle, which contains no point.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            Rect scanRect = new Rect();
            accountHistoryList.getGlobalVisibleRect(scanRect);
            Rect errRect = new Rect();
            historyCheckBox.getGlobalVisibleRect(errRect);
            if (!scanRect.contains((int) ev.getRawX(), (int) ev.getRawY()) && !errRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                historyCheckBox.setChecked(false);
            }
        }

        // The event is always passed on, so the touched view still handles it.
        return super.dispatchTouchEvent(ev);
    }

    private void startLogin() {
        // Assigned here and not read anywhere in this class.
        loginInProgress = true;
        if (NetworkUtil.isNetworkAvailable(this)) {//网络可用
            showProgressDialog();

            // The login is sent only when a domain timestamp and host are known. Otherwise the
            // domain is requested first; its 2280 reply stores the domain but does not itself send
            // the login.
            if (AllOnlineApp.sTime != 0 && !StringUtils.isEmpty(AllOnlineApp.sHost)) {
                loginRequestId = apiService.login(hashCode(), accountName, password, "account", pushType, AllOnlineApp.sTime);
            } else {
                domainRequestId = apiService.getDomain(hashCode(), "domain.example");
            }
        } else {
            Toast.makeText(LoginActivity.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
        }

    }

    private void showNetworkError() {
        Toast.makeText(LoginActivity.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
    }

    /**
     * Reloads the activity's history list from the database after a delete. The adapter keeps its
     * own copy, refilled through setAccounts.
     */
    private void refreshAccountHistory() {
        accounts.clear();
        accounts.addAll(AllOnlineApp.mDb.getAccounts());
        historyAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    /**
     * Adapter for the history dropdown. It holds its own list, copied in setAccounts, so later
     * changes to the activity's lists do not reach it until setAccounts is called again.
     */
    private class AccountAdapter extends BaseAdapter {
        private ArrayList<Account> accounts;
        private Context context;

        public AccountAdapter(Context context) {
            super();
            this.context = context;
            this.accounts = new ArrayList<Account>();
        }

        public void setAccounts(ArrayList<Account> accounts) {
            this.accounts.clear();
            this.accounts.addAll(accounts);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return accounts.size();
        }

        @Override
        public Object getItem(int position) {
            return accounts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            final Account account;
            // The account is looked up before the view is reused, so the delete listener bound
            // below closes over the entry for this position.
            account = accounts.get(position);
            // Rows are recycled: a reused view brings its ViewHolder in the tag, and only a new
            // view is inflated.
            if (convertView != null) {
                viewHolder = (ViewHolder) convertView.getTag();
            } else {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.lv_item_account, null);
                viewHolder.accountText = (TextView) convertView
                        .findViewById(R.id.item_et_account);
                viewHolder.deleteButton = (ImageButton) convertView
                        .findViewById(R.id.item_btn_delete);
                convertView.setTag(viewHolder);
            }
            viewHolder.accountText.setText(account.account);
            // The listener is set again on every bind, because a recycled row may now show a
            // different account.
            viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Deleting removes the entry from the database, then unchecks the history box,
                    // which hides the list, and then reloads the stored accounts.
                    AllOnlineApp.mDb.deleteAccount(account.account);
                    historyCheckBox.setChecked(false);
                    refreshAccountHistory();
                }
            });
            return convertView;
        }

        public class ViewHolder {
            TextView accountText;
            ImageButton deleteButton;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    }

    /**
     * Runs once device data is in place, and again after the change-password screen or the skip
     * button. It can stop early to show the change-password prompt; otherwise it stores the
     * session and opens the next screen.
     */
    private void onLoginSuccess() {
        AllOnlineApp.pushAccount = accountName;
        AllOnlineApp.pushPassword = password;
        AllOnlineApp.pushUmeng = pushType;
        AllOnlineApp.pushLogin = true;
        // The push bind runs on a new thread until one bind succeeds; isBindGpns then stays true,
        // so later logins skip it.
        if (!AllOnlineApp.isBindGpns) {
            new Thread(pushBindRunnable).start();
        }
        // The trial account gets map type 0 and never sees the change-password prompt.
        if (AllOnlineApp.sAccount.equals("体验用户")) {
            AppSettings.getInstance(this).setMapType(0);
        } else {
            if (!StringUtils.isEmpty(password) && !StringUtils.isEmpty(AllOnlineApp.sAccount)) {
                // When the password equals this literal and this account's preference flag is
                // still true (the default), the flag is cleared first, so the prompt appears at
                // most once per account. The method then returns and waits for a dialog button.
                if (password.equals("123456") && PrefsUtil.getBoolean(AllOnlineApp.sAccount, true)) {
                    PrefsUtil.put(AllOnlineApp.sAccount, false);
                    showProgressDialog();
                    loadingDialog.setMessage(getResources().getString(R.string.login_modify_Password));
                    loadingDialog.showModifyPasswordButtons();
                    return;
                }
            }
        }

        boolean isPatternShow = PrefsUtil.getBoolean("pattern_lock_toggle", false);
        // Stores the token, account and AllOnlineApp.sPassword. For account logins, saveAccount
        // has just set sPassword to the encrypted password, so that order must hold.
        PrefsUtil.put("TOKEN", AllOnlineApp.sToken.access_token);
        PrefsUtil.put("ACCOUNT", AllOnlineApp.sAccount);
        PrefsUtil.put("PWD", AllOnlineApp.sPassword);
        // Without the pattern lock the main tab screen opens. With it, the pattern screen opens,
        // marked as coming from "loading".
        if (!isPatternShow) {
            // The auto-login flags are set only for account-and-password logins, never for QQ or
            // the trial account.
            if (!AllOnlineApp.isFromQqLogin && !AllOnlineApp.sAccount.equals("体验用户")) {
                PrefsUtil.put("login_after", true);
                PrefsUtil.put("manual_logout", false);
            }
            Intent intent = new Intent(LoginActivity.this,
                    TabActionActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("fromBoot", false);
            intent.putExtra("extra_launch_from_notification",
                    launchFromNotification);
            startActivity(intent);
        } else {
            Intent intent = new Intent();
            intent.setClass(this, ShowPatternPswdActivity.class);
            intent.putExtra("come_from", "loading");
            intent.putExtra("fromBoot", false);
            intent.putExtra("extra_launch_from_notification",
                    launchFromNotification);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }

        if (loadingDialog != null)
            loadingDialog.dismiss();
        // The login screen always closes once the next screen has been started.
        finish();
    }

    /**
     * Binds push for the stored account only when the domain is known; a failed bind leaves
     * isBindGpns false, so the next login tries again.
     */
    Runnable pushBindRunnable = new Runnable() {
        @Override
        public void run() {
            if (AllOnlineApp.sTime != 0 && !StringUtils.isEmpty(AllOnlineApp.sHost)) {
                if (new GpnsBinder(LoginActivity.this).bind(AllOnlineApp.pushAccount, AllOnlineApp.pushPassword, "account",
                        AllOnlineApp.sUniqueID, AllOnlineApp.pushUmeng, AllOnlineApp.sTime))
                    AllOnlineApp.isBindGpns = true;
            }
        }
    };

    @SuppressLint("SimpleDateFormat")
    private void saveAccount() {
        // Timestamp pattern year-month-day then hour:minute:second with a 24-hour hour, as stored
        // in the history entry.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        PrefsUtil.put("remember_pass", rememberPassword);
        Account account = new Account();
        account.account = accountName;
        AllOnlineApp.sPassword = cipher.encrypt("PASSWORD_KEY_PLACEHOLDER", password);

        if (rememberPassword) {
            account.password = AllOnlineApp.sPassword;
        } else {
            account.password = "";
        }

        account.time = formatter.format(new Date());
        if (!qqLogin) {//排除QQ登录的情况
            AllOnlineApp.mDb.saveAccount(account);
        }

    }

    @Override
    protected void onDestroy() {
        // Pairs with addCallback in onCreate, so the service stops delivering replies to this
        // activity once it is destroyed.
        if (apiService != null) {
            apiService.removeCallback(LoginActivity.this);
        }
        super.onDestroy();
    }

    /**
     * Asks for the domain only when the timestamp is 0 or the host is empty; a domain already
     * known is kept as it is.
     */
    public void requestDomain() {
        if (NetworkUtil.isNetworkAvailable(this)) {//网络可用
            if (AllOnlineApp.sTime == 0 || StringUtils.isEmpty(AllOnlineApp.sHost)) {
                domainRequestId = apiService.getDomain(hashCode(), "domain.example");
            }

            if (startProgram) {
            }
        } else {
            Toast.makeText(LoginActivity.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void callback(int id, Result result) {


        try {
            // For status -10 the dialog is discarded and a toast shows either the network error
            // string or the server's message, depending on networkErrorShown.
            if (result.statusCode == -10) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }

                if (networkErrorShown) {
                    Toast.makeText(LoginActivity.this,
                            getString(R.string.network_error), Toast.LENGTH_SHORT)
                            .show();
                    networkErrorShown = false;
                } else {
                    Toast.makeText(LoginActivity.this, result.errorMessage, Toast.LENGTH_SHORT)
                            .show();
                }
            } else if (result.statusCode < -10) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                Toast.makeText(
                        LoginActivity.this,
                        getString(R.string.token_expiry) + "(" + result.apiCode + ","
                                + result.statusCode + ")", Toast.LENGTH_SHORT)
                        .show();
            } else if (result.statusCode == 20020) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                showTipDialog();
            } else if (result.statusCode == 20021) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                Toast.makeText(
                        LoginActivity.this,
                        result.errorMessage + "(" + result.apiCode + ","
                                + result.statusCode + ")", Toast.LENGTH_SHORT)
                        .show();
            } else if (result.statusCode == 1 || result.success) {
                // apiCode 1032 opens the reset-password screen with the trimmed account text;
                // unlike the other steps, it checks no request id.
                if (result.apiCode == 1032) {
                    Intent intent = new Intent(LoginActivity.this, ResetPswdActivity.class);
                    intent.putExtra("account", accountInput.getText().toString().trim());
                    startActivity(intent);
                } else if (result.apiCode == 1001 && loginRequestId == id) {
                    token = (Token) result.mResult;
                    qqLogin = false;
                    AllOnlineApp.isFromQqLogin = false;
                    AllOnlineApp.qqNickName = "";
                    AllOnlineApp.sAccount = accountName;
                    AllOnlineApp.sTarget = AllOnlineApp.sAccount;
                    AllOnlineApp.sToken = token;
                    AllOnlineApp.loginType = token.loginType;
                    PrefsUtil.put("loginTypeN", token.loginType);
                    PrefsUtil.put("login_account", accountName);
                    AllOnlineApp.tryAccount = false;
                    requestAccountInfo();
                    if (AllOnlineApp.sToken != null)
                        apiService.bindChannel(hashCode(), AllOnlineApp.sToken.access_token, AllOnlineApp.channelId(this), AllOnlineApp.sAccount);
                } else if (result.apiCode == 1002 && accountInfoRequestId == id) {
                    HashMap<String, Object> map = (HashMap<String, Object>) result.mResult;
                    ArrayList<SubAccount> subAccounts = (ArrayList<SubAccount>) map
                            .get("subAccounts");
                    ArrayList<Device> devices = (ArrayList<Device>) map
                            .get("devices");
                    // When over the limit, only sub-accounts are stored here, and devices and
                    // states come together in one request (1818). Otherwise devices and
                    // sub-accounts are stored now and only states are fetched (1005).
                    if (AllOnlineApp.isBeyondLimit) {
                        deviceStore.setSubAccounts(subAccounts, "0");
                        deviceStateRequestId = apiService.getDevicesAndStates(hashCode(), AllOnlineApp.sAccount, AllOnlineApp.sAccount,
                                AllOnlineApp.sToken.access_token, AppSettings.mapType);
                    } else {
                        saveDevicesAndSubAccounts(devices, subAccounts);
                        deviceRequestId = apiService.getDeviceStates(hashCode(), AllOnlineApp.sAccount, AllOnlineApp.sAccount,
                                AllOnlineApp.sToken.access_token, AppSettings.mapType);
                    }
                } else if (result.apiCode == 1818 && deviceStateRequestId == id) {
                    HashMap<String, Object> map = (HashMap<String, Object>) result.mResult;
                    ArrayList<Device> devices = (ArrayList<Device>) map
                            .get("devices");
                    ArrayList<DeviceState> states = (ArrayList<DeviceState>) map
                            .get("states");
                    // Devices are saved before states, because saveDeviceStates attaches each
                    // state to a device that is already stored.
                    saveDevices(devices);
                    saveDeviceStates(states);
                } else if (result.apiCode == 1005 && deviceRequestId == id) {
                    ArrayList<DeviceState> states = (ArrayList<DeviceState>) result.mResult;
                    saveDeviceStates(states);
                } else if (result.apiCode == 1022 && qqLoginRequestId == id) {
                    // QQ login reply: the account name comes from token.account. Like the account
                    // login, it goes on to fetch sub-accounts and devices.
                    token = (Token) result.mResult;

                    AllOnlineApp.sAccount = token.account;
                    AllOnlineApp.sTarget = AllOnlineApp.sAccount;
                    AllOnlineApp.sToken = token;

                    AllOnlineApp.tryAccount = false;
                    requestAccountInfo();
                } else if (result.apiCode == 1021 && bindRequestId == id) {
                    // A successful phone bind retries the QQ login with the same nickname and open
                    // id.
                    qqLoginRequestId = apiService.qqLogin(hashCode(), qqNickname, qqOpenId);
                } else if (result.apiCode == 1023 && tryLoginRequestId == id) {
                    // Trial login reply: the account name comes from token.name, and the search
                    // centre starts at the fixed fallback coordinates.
                    token = (Token) result.mResult;

                    AllOnlineApp.sAccount = token.name;
                    AllOnlineApp.sTarget = AllOnlineApp.sAccount;
                    AllOnlineApp.sToken = token;

                    trialAccount = "体验用户";
                    double latitude = 22.544132;
                    double longtitude = 113.964028;

                    if (AllOnlineApp.getCurrentLocation() != null) {
                        latitude = AllOnlineApp.getCurrentLocation()
                                .getLatitude();
                        longtitude = AllOnlineApp.getCurrentLocation()
                                .getLongitude();

                        // 以当前位置为中心计算查询范围，越界时折回
                        if (Math.abs(latitude) > 1.0 || Math.abs(longtitude) > 1.0) {
                            AppState.maxLatitude = AllOnlineApp.getCurrentLocation().getLatitude() + 0.055625;
                            if (AppState.maxLatitude > 90) {
                                AppState.maxLatitude = 180 - AppState.maxLatitude;
                            }
                            AppState.maxLongitude = AllOnlineApp.getCurrentLocation().getLongitude() + 0.055625;
                            if (AppState.maxLongitude > 180) {
                                AppState.maxLongitude = 360 - AppState.maxLongitude;
                            }
                            AppState.minLatitude = AllOnlineApp.getCurrentLocation().getLatitude() - 0.055625;
                            if (AppState.minLatitude < -90) {
                                AppState.minLatitude = -180 - AppState.minLatitude;
                            }
                            AppState.minLongitude = AllOnlineApp.getCurrentLocation().getLongitude() - 0.055625;
                            if (AppState.minLongitude < -180) {
                                AppState.minLongitude = -360 - AppState.minLongitude;
                            }
                        }
                    }

                    // Set before the nearby request, so that saveDeviceStates later skips
                    // saveAccount for the trial session.
                    AllOnlineApp.tryAccount = true;
                    locationRequestId = apiService.getNearbyDevices(hashCode(), AppState.maxLongitude, AppState.maxLatitude, AppState.minLongitude,
                            AppState.minLatitude, longtitude, latitude, 500.0, AllOnlineApp.sToken.access_token);
                } else if (result.apiCode == 1034 && locationRequestId == id) {
                    // The nearby reply carries devices in mResultTry and states in mResult; there
                    // are no sub-accounts, so null is passed.
                    ArrayList<Device> devices = (ArrayList<Device>) result.mResultTry;
                    ArrayList<DeviceState> devicestates = (ArrayList<DeviceState>) result.mResult;
                    saveDevicesAndSubAccounts(devices, null);
                    saveDeviceStates(devicestates);
                } else if (result.apiCode == 2280 && id == domainRequestId) {
                    DomainAdd domainAdd = (DomainAdd) result.mResult;
                    // The domain is taken only when it is non-empty and none is known yet, so a
                    // later domain reply never replaces a working host.
                    if (!StringUtils.isEmpty(domainAdd.domainMain) && (AllOnlineApp.sTime == 0 || StringUtils.isEmpty(AllOnlineApp.sHost))) {
                        AllOnlineApp.sHost = domainAdd.domainMain;
                        AllOnlineApp.sTime = domainAdd.timestamp;
                        AllOnlineApp.sHttps = domainAdd.httpsFlag;
                        AllOnlineApp.sDomainAdd = domainAdd;
                        System.out.println("loginCommunity--------domain:" + domainAdd.toString());
                        if (AllOnlineApp.sTime != 0 && !StringUtils.isEmpty(AllOnlineApp.sHost)) {
                            // Checks the server at the base URL built from the new https flag and
                            // host.
                            ServerChecker.check(this, BaseApiClient.buildBaseUrl(AllOnlineApp.sHttps, AllOnlineApp.sHost));
                        }
                    }
                }
            } else if (result.statusCode != 1 && !result.success) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                Toast.makeText(LoginActivity.this, !TextUtils.isEmpty(result.errorMessage) ? (result.errorMessage + "(StatusCode:"
                                + result.statusCode + ")") : (getString(R.string.token_expiry) + "(" + result.msg + ")"),
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void requestAccountInfo() {
        // Reads access_token and account from the token field, so that field must be set before
        // this is called.
        accountInfoRequestId = apiService.getSubAccounts(hashCode(), token.access_token, token.account, token.account);
    }

    private static boolean containsId(int id) {
        for (Integer i : ids) {
            if (i == id)
                return true;
        }
        return false;
    }

    /**
     * Used in the over-limit path: it clears the store, adds a root account with id "0" named
     * after the logged-in account, and files all devices under it. Multiple devices is always true
     * here.
     */
    private void saveDevices(ArrayList<Device> devices) {

        deviceStore.clear();// 清空账号和设备信息

        SubAccount main = new SubAccount();
        main.id = "0";
        main.pid = "0";
        main.name = AllOnlineApp.sAccount;
        main.showname = AllOnlineApp.sToken.name;
        deviceStore.setRootAccount(main);
        deviceStore.setDevices(main.id, devices);
        deviceStore.setMultipleDevices(true);
        AppState.devicesLoaded = true;

    }

    /**
     * Same root account setup as saveDevices, with sub-accounts placed under parent "0". Multiple
     * devices is true when devices is null or has two or more entries; exactly one device gives
     * false.
     */
    private void saveDevicesAndSubAccounts(ArrayList<Device> devices, ArrayList<SubAccount> subAccounts) {

        deviceStore.clear();// 清空账号和设备信息

        SubAccount main = new SubAccount();
        main.id = "0";
        main.pid = "0";
        main.name = AllOnlineApp.sAccount;
        main.showname = AllOnlineApp.sToken.name;
        deviceStore.setRootAccount(main);
        deviceStore.setSubAccounts(subAccounts, "0");
        deviceStore.setDevices(main.id, devices);
        deviceStore.setMultipleDevices(devices != null ? devices.size() > 1 : true);
        AppState.devicesLoaded = true;

    }

    /**
     * Final step of every login path: it stores states, publishes the device-count flag, refreshes
     * the home-screen widget, links states to devices, saves the history entry unless this is the
     * trial account, and then calls onLoginSuccess.
     */
    private void saveDeviceStates(ArrayList<DeviceState> states) {

        deviceStore.updateStates(deviceStore.getCurrentAccount().id, states);
        int deviceSize = deviceStore.getDeviceCount();
        SharedPreferences settings = MultiprocessSharedPreferences.getSharedPreferences(this, "multi_process_property_file", Context.MODE_PRIVATE);
        // Below 200 devices "0" is written and at 200 or more "1"; for example, 199 devices give
        // "0" and 200 give "1".
        if (settings != null && deviceSize < 200) {
            settings.edit().putString("key_list_preference_much_device", "0").commit();
        } else if (settings != null) {
            settings.edit().putString("key_list_preference_much_device", "1").commit();
        }

        // The widget service is started only when a widget is on the home screen and the session
        // is not the trial account.
        if (AppState.isWidgetAdded(this, WidgetProvider.class) && !AllOnlineApp.sAccount.equals("体验用户")) {
            Intent serviceIntent = new Intent(LoginActivity.this,
                    WidgetUpdateStateService.class);
            serviceIntent.putExtra("isLoginAgain", "1");
            if (settings != null) {
                serviceIntent.putExtra("selectedMap",
                        settings.getString("key_list_preference_map", "1"));
            } else {
                serviceIntent.putExtra("selectedMap", "1");
            }
            serviceIntent.putExtra("account", AllOnlineApp.sAccount);
            serviceIntent.putExtra("password", password);
            serviceIntent.putExtra("token", AllOnlineApp.sToken);

            // The full device, state and sub-account lists are passed only below 200 devices;
            // larger accounts send just the flag.
            if (deviceSize < 200) {
                serviceIntent.putExtra("isMuchDevice", "0");
                serviceIntent.putExtra("DEVICES", deviceStore.getDevices());
                serviceIntent.putExtra("STATES", deviceStore.getStates());
                serviceIntent.putExtra("SUBACCOUNTS", deviceStore.getSubAccounts());
            } else {
                serviceIntent.putExtra("isMuchDevice", "1");
            }

            startService(serviceIntent);
        }
        // Each state is attached to the stored device with the same imei; a state for an unknown
        // imei is skipped.
        if (states != null) {
            for (int i = 0; i < states.size(); i++) {
                DeviceState deviceState = states.get(i);
                Device device = deviceStore.getDevice(deviceState.imei);
                if (device != null) {
                    device.state = deviceState;
                }
            }
        }

        // saveAccount has to run before onLoginSuccess, because it sets the AllOnlineApp.sPassword
        // value that onLoginSuccess stores under "PWD".
        if (!AllOnlineApp.tryAccount) {
            saveAccount();
        }
        onLoginSuccess();
    }

    @Override
    public void onCloseClick() {
        if (loadingDialog != null)
            loadingDialog.dismiss();
        loadingDialog = null;
    }

    /**
     * Opens the change-password screen for result 1001; onActivityResult then continues the login.
     */
    @Override
    public void onModifyPasswordClick() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        //导向修改密码页面
        Intent intent = new Intent(LoginActivity.this, ModifyPwdActivity.class);
        intent.putExtra("fromLogin", true);
        startActivityForResult(intent, 1001);
    }

    /**
     * Skipping goes straight back into onLoginSuccess; the prompt flag was already cleared, so the
     * prompt does not return.
     */
    @Override
    public void onSkipModifyPasswordClick() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        onLoginSuccess();
    }

    @Override
    public void onNewUserClick() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        Intent intent = new Intent(this, NewUserIndicationActivity.class);
        startActivity(intent);
    }

    @Override
    public void onOpenGpsClick() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        // Opens the system location settings; the result for request 0 is not handled in
        // onActivityResult.
        Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
        startActivityForResult(intent,0);
    }

    @Override
    public void onCancelClick() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    @Override
    public void onBindConfirm(String phoneNumber, String verificationCode) {
        if (tipDialog != null) {
            tipDialog.dismiss();
            tipDialog = null;
        }
        showProgressDialog();
        if (!StringUtils.isEmpty(AllOnlineApp.sHost))
            bindRequestId = apiService.bindQqAccount(hashCode(), phoneNumber, verificationCode, qqNickname, qqOpenId);
    }

    @Override
    public void onBindTip() {
        Toast.makeText(LoginActivity.this, getString(R.string.qq_bind), Toast.LENGTH_SHORT).show();
    }
}
