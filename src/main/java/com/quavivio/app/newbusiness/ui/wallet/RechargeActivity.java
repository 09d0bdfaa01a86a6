/*
 * Handles the wallet top-up screen. It takes an amount typed by the user, sends it to the server
 * as a recharge order, and hands the returned order to the payment flow. A text watcher limits the
 * input to at most 8 integer digits and 2 decimals, and keeps amountCents and the button's enabled
 * state up to date as the user types. Tapping the button checks the amount, sends the request, and
 * on a usable response fills PayManager before PayTask.pay runs. Once a recharge has been
 * attempted, leaving a screen opened from the wallet reopens the wallet with a refresh flag.
 */
package com.quavivio.app.newbusiness.ui.wallet;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quavivio.app.all.AppSession;
import com.quavivio.app.all.R;
import com.quavivio.app.framework.util.StringUtils;
import com.quavivio.app.newbusiness.data.ApiClient;
import com.quavivio.app.newbusiness.data.ApiSubscriber;
import com.quavivio.app.newbusiness.data.ExceptionHandle;
import com.quavivio.app.newbusiness.data.RxSchedulers;
import com.quavivio.app.newbusiness.model.response.RespRecharge;
import com.quavivio.app.newbusiness.ui.base.BaseActivityY;
import com.quavivio.app.pay.IQuavivioPay;
import com.quavivio.app.pay.PayManager;
import com.quavivio.app.pay.PayTask;

public class RechargeActivity extends BaseActivityY implements View.OnClickListener {

    protected ImageView headerBack;
    protected TextView headerTitle;
    protected TextView headerOption;
    protected ImageView headerOptionIcon;

    protected Button rechargeButton;
    protected EditText amountInput;

    private long totalBalance = 0;
    /**
     * Typed amount times 100, rounded, recomputed on every edit and 0 while the field is empty;
     * this is the value sent to the server and to PayManager.
     */
    private long amountCents = 0;
    /**
     * Set when a recharge request is sent; cancelToast reads it to choose between reopening the
     * wallet and simply finishing, and clears it.
     */
    private boolean isToasted = false;
    public static final String EXTRA_FROM = "from";
    public static final String EXTRA_FROM_MY_WALLET = "from_my_wallet";

    private String fromSource;
    private TextWatcher mWatcher;

    private int mRetryCount;
    private static final String TAG = "RechargeActivity";
    /**
     * Both stay 1 here; they go to the recharge API, and payType also selects the PayTask.
     */
    private int payType = 1;
    private int mChannel = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge);
        readIntentExtras();
        initViews();
    }

    @Override
    public void onBackPressed() {
        // finish() follows cancelToast so this screen closes in both of its branches.
        cancelToast();
        finish();
    }

    /**
     * Reopens MyWalletActivity with need_refresh only when a recharge was attempted and the screen
     * came from the wallet. The equals call is made on the constant, so a null fromSource takes
     * the else branch.
     */
    private void cancelToast() {
        if (isToasted && EXTRA_FROM_MY_WALLET.equals(fromSource)) {
            isToasted = false;
            Intent intent = new Intent(this, MyWalletActivity.class);
            intent.putExtra("need_refresh", true);
            startActivity(intent);
        } else {
            RechargeActivity.this.finish();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.header_back:
                cancelToast();
                break;

            case R.id.btnRecharge:
                if (isAmountValid()) {
                    // Flagged before the request goes out, so a later exit refreshes the wallet
                    // even if the request fails.
                    isToasted = true;
                    requestRecharge();
                } else {
                    Toast.makeText(this, getString(R.string.recharge_input_error), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Sends the session token, amount in hundredths, pay type and channel, then passes the server
     * result through the shared scheduler and response-handling transformers. The subscription is
     * registered with addDisposable.
     */
    private void requestRecharge() {
        showLoading();
        addDisposable(
                ApiClient.getInstance()
                        .recharge(AppSession.getInstance().getToken(), amountCents, payType, mChannel)
                        .compose(RxSchedulers.applySchedulers()).compose(RxSchedulers.handleResponse()).subscribeWith(new ApiSubscriber(this) {
                    @Override
                    public void onNext(Object o) {
                        handleResponse((RespRecharge) o);
                    }

                    public void handleResponse(RespRecharge response) {
                        // Payment starts only when the response carries wechat_rsp; otherwise a
                        // wrong-parameters toast is shown.
                        if (response.getData().getWechat_rsp() != null) {
                            startPayment(response);
                        } else {
                            Toast.makeText(RechargeActivity.this, R.string.pay_recharge_wrong_params, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(ExceptionHandle.ResponeThrowable responeThrowable) {
                        showToast(responeThrowable.getErrCodeMessage());
                    }
                }));
    }

    /**
     * The order origin, amount and order id are stored on the PayManager singleton before task.pay
     * runs. A screen opened from the wallet records the wallet as the source; any other caller
     * registers this activity instead.
     */
    private void startPayment(RespRecharge resp) {
        PayTask task = new PayTask(RechargeActivity.this, payType);
        PayManager.getInstance().setOrderFrom(IQuavivioPay.ORDER_FROM.FROM_RECHARGE_BALANCE);
        PayManager.getInstance().setAmount(amountCents);
        PayManager.getInstance().setOrderId(resp.getData().getOrder_id());
        if(EXTRA_FROM_MY_WALLET.equals(fromSource)) {
            PayManager.getInstance().setFrom(EXTRA_FROM_MY_WALLET);
        } else {
            PayManager.getInstance().setFromActivity(this);
        }
        task.pay(resp);
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        if (intent != null) {
            // Both extras are optional: the balance defaults to 0 and fromSource stays null when
            // absent.
            totalBalance = intent.getLongExtra("total_balance", 0);
            fromSource = intent.getStringExtra(EXTRA_FROM);
        }
    }

    private boolean isAmountValid() {
        // The text must be non-empty and amountCents must be above 0, so an input such as "0" or
        // "0.00" is rejected with a toast.
        if (!StringUtils.isEmpty(amountInput.getText().toString()) && amountCents > 0) {
            return true;
        }
        return false;
    }

    private void initViews() {
        headerBack = (ImageView)findViewById(R.id.header_back);
        headerTitle = (TextView)findViewById(R.id.header_title);
        headerOption = (TextView)findViewById(R.id.header_option);
        headerOptionIcon = (ImageView)findViewById(R.id.header_option_icon);
        headerBack.setOnClickListener(this);
        headerOption.setOnClickListener(this);
        headerOptionIcon.setOnClickListener(this);
        headerTitle.setText(getString(R.string.pay_recharge));

        rechargeButton = (Button) findViewById(R.id.btnRecharge);
        amountInput = (EditText) findViewById(R.id.etAmont);
        Typeface typefaceHelvetica = Typeface.createFromAsset(getAssets(), "garroria.ttf");
        amountInput.setTypeface(typefaceHelvetica);
        // The watcher must exist before it is registered, because mWatcher is null until
        // createAmountWatcher runs.
        createAmountWatcher();
        amountInput.addTextChangedListener(mWatcher);
        rechargeButton.setOnClickListener(this);
    }

    private void createAmountWatcher() {
        mWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String amount = amountInput.getText().toString();
                int selectionStart = amountInput.getSelectionStart();
                int length = amount.length();
                // Two different dot positions mean a second dot was typed, so that dot is removed.
                if (amount.indexOf(".") != amount.lastIndexOf(".")) {
                    amountInput.getText().delete(selectionStart - 1, selectionStart);
                } else if (amount.indexOf(".") == 0) {
                    // A leading dot becomes "0.", so the text still parses as a number.
                    amountInput.getText().insert(0, "0");
                } else if (amount.indexOf(".") > 0) {
                    if (selectionStart <= amount.indexOf(".")) {
                        // The cursor is in the integer part; a dot past index 8 means more than 8
                        // integer digits.
                        if (amount.indexOf(".") > 8) {
                            amountInput.getText().delete(selectionStart - 1, selectionStart);
                        }
                        return;
                    } else if (selectionStart - amount.indexOf(".") >= 4) {
                        amountInput.getText().delete(selectionStart - 1, selectionStart);
                    }
                    else if(length>amount.indexOf(".")+3){
                        amountInput.getText().delete(selectionStart - 1, selectionStart);
                    }
                    return;
                } else if (amount.indexOf(".") == -1 && length > 8) {
                    amountInput.getText().delete(selectionStart - 1, selectionStart);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                String stringAmount = amountInput.getText().toString();
                if (StringUtils.isEmpty(stringAmount)) {
                    amountCents = 0;
                    rechargeButton.setEnabled(false);
                } else {
                    // Math.round keeps values such as 0.29, whose product with 100 is slightly
                    // below 29 in double arithmetic, from being cut to 28; "12.5" becomes 1250.
                    amountCents = Math.round(Double.valueOf(stringAmount) * 100);
                    rechargeButton.setEnabled(true);
                }
            }
        };
    }
}
