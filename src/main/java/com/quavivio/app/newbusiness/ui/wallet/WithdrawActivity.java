/*
 * Runs the withdraw-to-bank screen: it takes the withdrawable balance from the launching Intent,
 * pre-fills the payee fields from a cached copy or a server fetch, and submits a withdrawal once
 * the form passes validation. The shared latestInfo object links these steps. It is loaded by
 * loadLatestInfo, overwritten from the fields by readForm inside validateForm, read by
 * submitWithdraw for the request, and cached by onWithdrawSuccess. Amounts are handled as long fen
 * values, and the typed yuan text is converted in validateForm before any range check. The views
 * must be bound in initViews before any call that fills or reads the fields.
 */
package com.quavivio.app.newbusiness.ui.wallet;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.R;
import com.quavivio.app.all.activity.WithdrawDepositSuccessActivity;
import com.quavivio.app.all.AppSession;
import com.quavivio.app.all.patternlock.FieldValidator;
import com.quavivio.app.framework.util.PrefsUtil;
import com.quavivio.app.newbusiness.data.ApiClient;
import com.quavivio.app.newbusiness.data.ApiSubscriber;
import com.quavivio.app.newbusiness.data.ExceptionHandle;
import com.quavivio.app.newbusiness.data.RxSchedulers;
import com.quavivio.app.newbusiness.model.response.RespLastedWithdrawInfo;
import com.quavivio.app.newbusiness.model.response.RespWithdraw;
import com.quavivio.app.newbusiness.ui.base.BaseActivityY;
import com.quavivio.app.newbusiness.view.BankCardNumEditText;
import com.quavivio.app.util.StringUtils;

/**
 * 提现到银行
 */
public class WithdrawActivity extends BaseActivityY implements View.OnClickListener {

    /**
     * Extra keys for this screen. TOTAL_BALANCE_KEY is read in onCreate. The other two are put on
     * the Intent for WithdrawDepositSuccessActivity, with the amount stored as a long fen value.
     */
    public static final String TOTAL_BALANCE_KEY = "total_balance";
    public static final String WITHDRAW_AMOUNT_KEY = "withdraw_amount";
    public static final String WITHDRAW_BANK_CARD_KEY = "withdraw_bank_card";

    @SuppressWarnings("unused")
    private static final String TAG = WithdrawActivity.class.getSimpleName();

    protected View contentView; //正常需要显示的内容布局
    protected View contentViewGone; //悬浮布局的容器
    protected TextView contentViewGoneText; //悬浮布局中的文字显示View
    protected ProgressBar progressBar; //显示在content上的悬浮层中的进度条

    private ImageView actionbarLeft;  //返回按钮
    private TextView actionbarTitle; //标题栏

    private EditText amountEdit; //提现金额输入控件
    private EditText accountEdit; //开户人姓名输入框
    private BankCardNumEditText cardNumEdit; //银行卡号输入框
    private EditText phoneEdit; //银行卡绑定的手机号输入框
    private EditText bankNameEdit; //开户行输入框
    private Button withdrawButton; //提现按钮
    private TextView errorTipView;  //显示错误提示信息的View
    private ScrollView scrollView;
    private TextView withdrawHintView; //底部提现提示
    /**
     * Starts as an empty instance, so readForm can always write into it even when no cached or
     * fetched info has arrived. loadLatestInfo or fetchLatestInfo may later replace the instance.
     */
    private RespLastedWithdrawInfo.LatestWithdrawInfoMD latestInfo = new RespLastedWithdrawInfo.LatestWithdrawInfoMD();

    /**
     * Compared directly with withdrawAmountFen in validateForm, so it is treated as a fen value.
     * It is also the value written into the field by the fill-all actions.
     */
    private long totalBalance = 0; //总账户可提现金额
    private long withdrawAmountFen = 0; //用户本次提现的金额
    /**
     * Lower bound in fen for one withdrawal. onCreate always replaces this default with the app
     * config value.
     */
    private int minWithdrawAmount = 20000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // totalBalance is read before initViews because initViews formats it into the total and
        // hint labels. initViews runs before loadLatestInfo because showLatestInfo writes into the
        // edit fields that initViews finds.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw);
        final Intent intent = getIntent();
        if (null != intent) {
            // A missing extra leaves the balance at 0, so every positive amount fails the
            // upper-bound check in validateForm.
            totalBalance = getIntent().getLongExtra(TOTAL_BALANCE_KEY, 0);
        }
        minWithdrawAmount = AllOnlineApp.getAppConfig().getBalance_min_withdraw_amount();
        initViews();
        loadLatestInfo();
    }

    /**
     * 加载最近一次的提款信息
     */
    private void loadLatestInfo() {
        // The cache is written only by onWithdrawSuccess. The server is asked only when nothing is
        // cached, and the cast assumes the stored object is this type.
        final Object obj = PrefsUtil.getObject("LatestWithdrawInfoMD");
        if (null == obj) {
            fetchLatestInfo();
        } else {
            latestInfo = (RespLastedWithdrawInfo.LatestWithdrawInfoMD)obj;
            showLatestInfo(latestInfo);
        }
    }

    /**
     * 缓存加载到的最近一次的提款信息
     */
    private void cacheLatestInfo(RespLastedWithdrawInfo.LatestWithdrawInfoMD info) {
        PrefsUtil.putObject("LatestWithdrawInfoMD", info);
    }

    /**
     * 获取最近一次的提款信息
     */
    private void fetchLatestInfo() {
        // The fetched info only fills the form and is not cached. A failure shows the error
        // message and leaves the fields empty.
        addDisposable(ApiClient.getInstance().getLatestWithdrawInfo(AppSession.getInstance().getToken())
                .compose(RxSchedulers.applySchedulers())
                .compose(RxSchedulers.handleResponse())
                .subscribeWith(new com.quavivio.app.newbusiness.data.ApiSubscriber(this) {
                    @Override
                    public void onNext(Object respLastedWithdrawInfo) {
                        handleLatestInfo((RespLastedWithdrawInfo) respLastedWithdrawInfo);
                    }

                    public void handleLatestInfo(RespLastedWithdrawInfo respLastedWithdrawInfo) {
                        latestInfo = respLastedWithdrawInfo.getData();
                        showLatestInfo(latestInfo);
                    }

                    @Override
                    public void onFailure(ExceptionHandle.ResponeThrowable rt) {
                        showMessage(rt.getErrCodeMessage());
                    }
                }));
    }

    /**
     * Copies the current field values into the shared latestInfo, with the card number stripped of
     * spaces, so submitWithdraw sends exactly what is on screen.
     */
    private RespLastedWithdrawInfo.LatestWithdrawInfoMD readForm() {
        latestInfo.setTel(phoneEdit.getText().toString());
        latestInfo.setBank_name(bankNameEdit.getText().toString());
        latestInfo.setAccount(cardNumEdit.getTextWithoutSpace());
        latestInfo.setUser_name(accountEdit.getText().toString());
        return latestInfo;
    }

    private void showLatestInfo(RespLastedWithdrawInfo.LatestWithdrawInfoMD info) {
        accountEdit.setText(info.getUser_name());
        cardNumEdit.setText(info.getAccount());
        bankNameEdit.setText(info.getBank_name());
        phoneEdit.setText(info.getTel());
    }

    /**
     * 初始化悬浮层，点击悬浮层时重新提交提现
     */
    protected final void cancelToast() {
        // Binds the overlay views that the inherited fields refer to. A tap on the overlay retries
        // submitWithdraw, but only while the progress bar is GONE, so taps during a visible
        // progress state do nothing.
        contentView = findViewById(R.id.contentView);
        contentViewGone = findViewById(R.id.contentView_gone);
        progressBar = (ProgressBar) findViewById(R.id.contentView_gone_progress);
        contentViewGoneText = (TextView) findViewById(R.id.contentView_gone_tv);

        contentViewGone.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (progressBar != null && progressBar.getVisibility() == View.GONE) {
                    submitWithdraw();
                }
            }
        });
    }

    /**
     * Checks fields in a fixed order: name, card, phone, bank name, then amount. At the first
     * failure it focuses that field, scrolls to it and toasts, and later checks do not run.
     * Example with totalBalance 50000 and minimum 20000: "100" gives 10000 and fails, "300" gives
     * 30000 and passes, "600" gives 60000 and fails.
     */
    boolean validateForm() {
        boolean isValidate = false;
        // readForm runs even when validation then fails, so latestInfo always holds the latest
        // field text.
        readForm();
        final String amountString = amountEdit.getText().toString();
        try {
            final double inputAmount = Double.valueOf(amountString);
            // Converts yuan to fen, rounded to the fen, e.g. "0.29" gives 29. Text that does not
            // parse becomes 0.
            withdrawAmountFen = Math.round(inputAmount * 100.0);
        } catch (Exception e) {
            withdrawAmountFen = 0;
        }

        if (FieldValidator.isBlank(accountEdit.getText().toString())) {
            accountEdit.requestFocus();
            Toast.makeText(WithdrawActivity.this, R.string.withdraw_username_invalid, Toast.LENGTH_SHORT).show();
            scrollView.smoothScrollTo(0, accountEdit.getTop());
        } else if (!FieldValidator.isBankCard(cardNumEdit.getTextWithoutSpace())) {
            cardNumEdit.requestFocus();
            scrollView.smoothScrollTo(0, cardNumEdit.getTop());
            Toast.makeText(WithdrawActivity.this, R.string.withdraw_bankcard_error, Toast.LENGTH_SHORT).show();
        } else if (!FieldValidator.isPhoneNumber(phoneEdit.getText().toString())) {
            phoneEdit.requestFocus();
            scrollView.smoothScrollTo(0, phoneEdit.getTop());
            Toast.makeText(WithdrawActivity.this, R.string.withdraw_phone_error, Toast.LENGTH_SHORT).show();
        } else if (FieldValidator.isBlank(bankNameEdit.getText().toString())) {
            bankNameEdit.requestFocus();
            scrollView.smoothScrollTo(0, bankNameEdit.getTop());
            Toast.makeText(WithdrawActivity.this, R.string.withdraw_bank_name_invalid, Toast.LENGTH_SHORT).show();
        } else if (withdrawAmountFen > totalBalance || withdrawAmountFen < minWithdrawAmount) {
            amountEdit.requestFocus();
            scrollView.smoothScrollTo(0, amountEdit.getTop());
            Toast.makeText(WithdrawActivity.this, R.string.withdraw_amount_invalid, Toast.LENGTH_SHORT).show();
        } else {
            isValidate = true;
        }
        return isValidate;
    }

    /**
     * Sends nothing unless validateForm passes. The payee values come from latestInfo, which
     * validateForm has just refreshed, and the amount is the fen value it computed.
     */
    protected void submitWithdraw() {
        if (validateForm()) {
            final String sid = AppSession.getInstance().getToken();
            final String uid = latestInfo.getUser_name();
            final String bankName = latestInfo.getBank_name();
            final String bankAcount = latestInfo.getAccount();
            final String bankPhone = latestInfo.getTel();
            addDisposable(ApiClient.getInstance().withdraw(sid, uid, bankName, bankAcount, bankPhone, withdrawAmountFen)
                    .compose(RxSchedulers.applySchedulers())
                            .subscribeWith(new ApiSubscriber(this) {
                                @Override
                                public void onNext(Object respWithdraw) {
                                    handleWithdrawResult((RespWithdraw) respWithdraw);
                                }

                                @Override
                                public void onFailure(ExceptionHandle.ResponeThrowable e) {
                                    showMessage(e.getErrCodeMessage());
                                }

                                public void handleWithdrawResult(RespWithdraw respWithdraw) {
                                    // Only a successful response with error code 0 counts as a
                                    // withdrawal. Code 10002 shows the
                                    // withdraw_error_balance_insufficient string. Any other code,
                                    // or an unsuccessful response, goes to onError as a
                                    // ServerException.
                                    if (respWithdraw.isSuccess()) {
                                        int code = respWithdraw.getData().getError().getCode();
                                        if (code == 0 ) {
                                            onWithdrawSuccess();
                                        } else if (code == 10002) {
                                            showMessage(getString(R.string.withdraw_error_balance_insufficient));
                                        } else {
                                            onError(new ExceptionHandle.ServerException(respWithdraw.getData().getError().getCode(), respWithdraw.getData().getError().getMsg()));
                                        }
                                    } else {
                                        onError(new ExceptionHandle.ServerException(respWithdraw));
                                    }
                                }
                            }));
        }
    }

    private void initViews() {
        // cancelToast must run first so the overlay fields are bound before anything else on the
        // screen is set up.
        cancelToast();
        actionbarLeft = (ImageView) findViewById(R.id.actionbar_left);
        actionbarLeft.setOnClickListener(this);
        actionbarTitle = (TextView) findViewById(R.id.actionbar_title);
        actionbarTitle.setText(R.string.my_money_withdraw_to_bank);

        scrollView = (ScrollView) findViewById(R.id.scrollview);
        amountEdit = (EditText) findViewById(R.id.etWithdrawAmount);
        accountEdit = (EditText) findViewById(R.id.etBankAcount);
        bankNameEdit = (EditText) findViewById(R.id.etBankName);
        cardNumEdit = (BankCardNumEditText) findViewById(R.id.etCardNum);
        phoneEdit = (EditText) findViewById(R.id.etPhone);
        TextView viewAll = (TextView) findViewById(R.id.withdraw_all);
        viewAll.setOnClickListener(this);
        TextView totalAmount = (TextView) findViewById(R.id.withdraw_amount_total);
        // Shows the balance with two decimals, using the same formatAmount call that the fill-all
        // actions put into the amount field.
        totalAmount.setText(String.format(getResources().getString(R.string.withdraw_deposit_curr_total_amount), StringUtils.formatAmount(totalBalance, 2)));
        errorTipView = (TextView) findViewById(R.id.withdraw_error_tip);

        withdrawButton = (Button) findViewById(R.id.btnWithdraw);
        withdrawButton.setOnClickListener(this);

        withdrawHintView = (TextView) findViewById(R.id.tvWithdrawHint);

        final String hintText = String.format(getString(R.string.withdraw_hint_msg), StringUtils.formatAmount(totalBalance, 2));
        final SpannableString ss = new SpannableString(hintText);
        // The clickable span covers the last four characters of the formatted hint. The resource
        // text must end with the part meant to be tapped, and formatted text shorter than four
        // characters would give a negative start index.
        ss.setSpan(new ClickListenerSpan(fillAmountListener), hintText.length() - 4, hintText.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        withdrawHintView.setText(ss);
        // LinkMovementMethod is what lets a ClickableSpan receive taps. A transparent highlight
        // stops the tapped range from showing a colored background.
        withdrawHintView.setHighlightColor(Color.TRANSPARENT);
        withdrawHintView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Forwards span taps to a plain click listener. updateDrawState sets only the text color and
     * skips the ClickableSpan default, so the link is drawn without an underline.
     */
    class ClickListenerSpan extends ClickableSpan {

        private final View.OnClickListener clickListener;

        public ClickListenerSpan(View.OnClickListener listener) {
            this.clickListener = listener;
        }

        @Override
        public void onClick(View widget) {
            clickListener.onClick(widget);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(getResources().getColor(R.color.headbg));
        }
    }

    /**
     * Does the same as the withdraw_all case in onClick: it puts the full balance with two
     * decimals into the amount field and moves the cursor to the end.
     */
    private View.OnClickListener fillAmountListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final String balanceText = StringUtils.formatAmount(totalBalance, 2);
            amountEdit.setText(balanceText);
            amountEdit.setSelection(balanceText.length());
        }
    };

    @Override
    public void onClick(View v) {
        // Handles the back arrow, the withdraw-all label and the submit button. Other views
        // register their own listeners.
        switch (v.getId()) {
            case R.id.actionbar_left:
                finish();
                break;
            case R.id.withdraw_all:
                final String totalAmountString = StringUtils.formatAmount(totalBalance, 2);
                amountEdit.setText(totalAmountString);
                amountEdit.setSelection(totalAmountString.length());
                break;
            case R.id.btnWithdraw:
                submitWithdraw();
                break;
        }
    }

    private void onWithdrawSuccess() {
        // Caching here means the next visit pre-fills from preferences without a network call.
        // finish() removes the form so Back does not return to it after the success screen opens.
        cacheLatestInfo(latestInfo);
        final String bankAcount = latestInfo.getAccount();
        // Uses the amount in fen that validateForm() computed for the submitted request.
        long amount = withdrawAmountFen;
        Intent intent = new Intent(WithdrawActivity.this, WithdrawDepositSuccessActivity.class);
        intent.putExtra(WITHDRAW_BANK_CARD_KEY, bankAcount);
        intent.putExtra(WITHDRAW_AMOUNT_KEY, amount);
        startActivity(intent);
        finish();
    }
}
