/*
 * Lets the user enter a recharge amount in yuan, converts it to fen, and asks the shared
 * ActivityService for a recharge order. When the matching response arrives, the order is handed to
 * PayTask for the actual payment. amountWatcher checks the amount field on every keystroke and
 * keeps amountFen and the enabled state of the recharge button in step with the text. onClick
 * records the returned request id so that callback only acts on its own reply. The activity
 * registers with the service in onCreate and unregisters in onDestroy, and the starting balance
 * and the source screen come from the launching intent.
 */
package com.quavivio.app.all.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.R;
import com.quavivio.app.all.service.ActivityService;
import com.quavivio.app.framework.app.Result;
import com.quavivio.app.framework.widget.LoadingDialog;
import com.quavivio.app.pay.QuavivioPayRsp;
import com.quavivio.app.pay.IQuavivioPay;
import com.quavivio.app.pay.PayManager;
import com.quavivio.app.pay.PayTask;
import com.quavivio.app.util.StringUtils;

public class RechargeBalanceActivity extends ExActivity implements View.OnClickListener, ActivityService.RequestCallback {

    /**
     * Intent extra key for the source screen; only the FROM_MY_WALLET value changes behaviour
     * here, in handleBack and handle.
     */
    public static final String EXTRA_FROM = "from";
    public static final String FROM_MY_WALLET = "from_my_wallet";

    protected View rootView;
    protected View contentView;
    protected ProgressBar progressBar;
    protected TextView balanceView;

    /**
     * Id returned by requestRecharge; callback ignores responses whose id differs.
     */
    private int requestId;
    private ActivityService payService;
    private LoadingDialog loadingDialog;

    private TextView wxRechargeButton;
    private EditText amountInput;
    private ImageView backButton;
    private TextView titleView;

    /**
     * Balance from the "total_balance" extra, 0 when absent; it is only displayed, never changed
     * here.
     */
    private long totalBalance = 0;
    /**
     * Amount in fen stored by afterTextChanged, e.g. "12.5" gives 1250; 0 while the field is
     * empty.
     */
    private long amountFen = 0;
    private String fromSource;
    /**
     * Set when a recharge request is sent; handleBack reads it.
     */
    private boolean paying = false;

    /**
     * Passed unchanged, together with payMode, to requestRecharge and PayTask; nothing in this
     * class changes either value.
     */
    private int payChannel = 1;
    private int payMode = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_recharge_balance);
        // Must run before initViews, which formats totalBalance into the header text.
        readIntent();
        initViews();

        payService = ActivityService.getInstance(this);
        // Registered after the views exist, since callback works with the loading dialog and
        // toasts; removed again in onDestroy.
        payService.addCallback(this);
    }

    private void readIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            totalBalance = intent.getLongExtra("total_balance", 0);
            fromSource = intent.getStringExtra(EXTRA_FROM);
        }
    }

    private void initViews() {
        TextView totalBalanceTv = (TextView) findViewById(R.id.recharge_total_balance);
        totalBalanceTv.setText(String.format(getString(R.string.withdraw_deposit_curr_total_amount), StringUtils.formatAmount(totalBalance, 2)));

        bindContentView();
        backButton = (ImageView) findViewById(R.id.actionbar_left);
        backButton.setOnClickListener(this);

        titleView = (TextView) findViewById(R.id.actionbar_title);
        titleView.setText(R.string.recharge_balance);

        amountInput = (EditText) findViewById(R.id.recharge_amount);
        amountInput.addTextChangedListener(amountWatcher);
        wxRechargeButton = (TextView) findViewById(R.id.wx_recharge);
        wxRechargeButton.setOnClickListener(this);
    }

    protected final void bindContentView() {
        contentView = findViewById(R.id.contentView);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        handleBack();
        finish();
    }

    private void handleBack() {
        // Finishes unless a recharge from the wallet screen is under way: with fromSource equal to
        // FROM_MY_WALLET and paying true, the toolbar back arrow leaves the activity open.
        if (!(paying && FROM_MY_WALLET.equals(fromSource))) {
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.actionbar_left: {
                handleBack();
            }
            break;
            case R.id.wx_recharge: {
                // canSubmit rejects an empty field and amounts that round to 0 fen, such as
                // "0.00"; the loading dialog is shown before the request so it covers the wait for
                // callback.
                if (canSubmit()) {
                    paying = true;
                    showLoading();
                    String ticket = AllOnlineApp.getCommunityUser().getTicket();
                    requestId = payService.requestRecharge(hashCode(), ticket, amountFen, payChannel, payMode);
                } else {
                    Toast.makeText(this, getString(R.string.recharge_input_error), Toast.LENGTH_SHORT).show();
                }
            }
            break;
        }
    }

    @Override
    protected void onDestroy() {
        // The null check covers the case where onCreate stopped before payService was assigned.
        if (payService != null) {
            payService.removeCallback(this);
        }
        super.onDestroy();
    }

    // Limits the amount to one decimal point, at most 8 integer digits and 2 decimal digits
    private TextWatcher amountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Reads the field itself rather than s; editStart is the cursor, so delete(editStart -
            // 1, editStart) removes the character just before it, which is the one just typed.
            String newString = amountInput.getText().toString();
            int editStart = amountInput.getSelectionStart();
            int length = newString.length();
            // Equal first and last index means at most one dot; a second dot takes the else branch
            // and is removed again.
            if (newString.indexOf(".") == newString.lastIndexOf(".")) {
                int i = newString.indexOf(".");
                // A leading dot gets a 0 in front, so ".5" becomes "0.5".
                if (i == 0) {
                    amountInput.getText().insert(0, "0");
                } else if (i > 0) {
                    if (editStart <= i) {
                        // Typing in the integer part: with the dot at index 9 or later there are
                        // more than 8 integer digits, so the new digit is dropped.
                        if (i > 8) {
                            amountInput.getText().delete(editStart - 1, editStart);
                        }
                    } else {
                        // Typing after the dot: "12.345" has i = 2 and length 6 > 5, so the third
                        // decimal is removed, leaving two.
                        if (editStart - i >= 4 || length > (i + 3)) {
                            amountInput.getText().delete(editStart - 1, editStart);
                        }
                    }
                } else if (i == -1) {
                    // Without a dot the integer part alone is capped at 8 digits, so a ninth digit
                    // is deleted.
                    if (length > 8) {
                        amountInput.getText().delete(editStart - 1, editStart);
                    }
                }
            } else {
                amountInput.getText().delete(editStart - 1, editStart);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            String input = amountInput.getText().toString();
            // Empty text disables the recharge button and zeroes the amount, so no earlier value
            // is kept.
            if (StringUtils.isEmpty(input)) {
                amountFen = 0;
                wxRechargeButton.setEnabled(false);
            } else {
                // Converts yuan to fen through a double, rounded to the fen, so "0.5" gives 50 and
                // "0.29" gives 29.
                amountFen = Math.round(100 * Double.valueOf(input));
                wxRechargeButton.setEnabled(true);
            }
        }
    };

    /**
     * Checks both the text and the parsed amount; amountFen is whatever afterTextChanged last
     * stored.
     */
    private boolean canSubmit() {
        boolean can = !StringUtils.isEmpty(amountInput.getText().toString());
        if (can) {
            can = amountFen > 0;
        }
        return can;
    }

    @Override
    public void callback(int reqId, Result rst) {
        // Any non-null result hides the dialog before its request id is checked.
        if (rst != null) {
            hideLoading();
            // A statusCode of -10 gets the network-error toast whatever its request id.
            if (rst.statusCode == -10) {
                Toast.makeText(this, getString(R.string.withdraw_network_error), Toast.LENGTH_SHORT).show();
            } else {
                // Only this screen's own request with apiCode 2605 goes on; a success without a
                // QuavivioPayRsp payload gets the same toast as a failure.
                if (requestId == reqId) {
                    if (rst.apiCode == 2605) {
                        if (rst.success && rst.mResult instanceof QuavivioPayRsp) {
                            handle((QuavivioPayRsp) rst.mResult);
                        } else {
                            Toast.makeText(this, getString(R.string.withdraw_network_error), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }
    }

    private void handle(QuavivioPayRsp payRsp) {
        // PayManager is given the source, amount and order id before payTask.pay is called, so
        // they are set by the time payment starts.
        PayTask payTask = new PayTask(this, payChannel);
        PayManager.getInstance().setOrderFrom(IQuavivioPay.ORDER_FROM.FROM_RECHARGE_BALANCE);
        PayManager.getInstance().setAmount(amountFen);
        PayManager.getInstance().setOrderId(payRsp.getOrder_id());
        // Wallet-originated recharges record only the FROM_MY_WALLET marker; other sources hand
        // over this activity instead.
        if (FROM_MY_WALLET.equals(fromSource)) {
            PayManager.getInstance().setFrom(FROM_MY_WALLET);
        } else {
            PayManager.getInstance().setFromActivity(RechargeBalanceActivity.this);
        }
        payTask.pay(payRsp);
    }

    private void showLoading() {
        if (loadingDialog == null)
            loadingDialog = new LoadingDialog(this);
        // The dialog is reused across requests and made non-cancelable, so it stays up until
        // callback dismisses it.
        loadingDialog.setNonModal(false);
        loadingDialog.setCancelable(false);
        // Exceptions from showing the dialog are printed and swallowed, so the recharge request
        // made after showLoading is still sent.
        try {
            loadingDialog.showWithMessage(getString(R.string.please_wait));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hideLoading() {
        if (loadingDialog != null) {
            // Dismisses only a dialog that is showing, so calling this without a prior showLoading
            // does nothing.
            if (loadingDialog.isDialogShowing()) {
                loadingDialog.dismiss();
            }
        }
    }
}
