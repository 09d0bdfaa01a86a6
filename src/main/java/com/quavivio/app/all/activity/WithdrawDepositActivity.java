/*
 * Lets the user withdraw part of a wallet balance to a WeChat id. The balance arrives as an intent
 * extra, and the minimum amount and processing days come from the app config. amountWatcher limits
 * the typed amount to eight integer digits and two decimals, and converts it to hundredths in
 * withdrawAmount. It enables the button only when the amount lies between the minimum and the
 * balance. Pressing withdraw checks the id, sends the request through the shared ActivityService
 * and shows a blocking dialog until callback answers. On success, callback opens
 * WithdrawDepositSuccessActivity with the id and amount.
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
import com.quavivio.app.all.service.Error;
import com.quavivio.app.framework.app.Result;
import com.quavivio.app.framework.widget.LoadingDialog;
import com.quavivio.app.util.StringUtils;

public class WithdrawDepositActivity extends ExActivity implements View.OnClickListener, ActivityService.RequestCallback {
	
	private static final String TAG = WithdrawDepositActivity.class.getSimpleName();
	
	/**
	 * The wxid and amount keys are the same names WithdrawDepositSuccessActivity reads.
	 */
	public static final String EXTRA_TOTAL_BALANCE = "total_balance";
	public static final String EXTRA_WITHDRAW_WXID = "withdraw_wxid";
	public static final String EXTRA_WITHDRAW_AMOUNT = "withdraw_amount";
	
	private ImageView leftButton;
	private TextView titleText;
	
	private EditText amountInput;
	private EditText wxidInput;
	private TextView errorTip;
	private TextView withdrawButton;
	
	private ActivityService walletService;
	/**
	 * Holds the id returned by walletService.withdraw. callback treats a reply as the withdrawal
	 * result only when it carries this id.
	 */
	private int pendingRequestId;
	
	/**
	 * Balance and amount are in hundredths of the typed unit: input 12.34 becomes 1234, which is
	 * compared directly with totalBalance and minWithdrawAmount.
	 */
	private long totalBalance = 0;
	private long withdrawAmount = 0;
	private int minWithdrawAmount = 20000;
	private String withdrawDealDays = "1~3";
	
	// 未连上网络显示提醒 view 的界面
	protected View contentViewGone;
    protected ProgressBar contentViewGoneProgress; // 进度条
    protected TextView contentViewGoneText; // 提示文字
    protected View contentView;

	private LoadingDialog loadingDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_withdraw_deposit);
		
		walletService=ActivityService.getInstance(this);
		// Registers for replies from the shared service; onDestroy removes this registration.
		walletService.addCallback(this);
		
		Intent intent=getIntent();
		if (intent!=null) {
			totalBalance = intent.getLongExtra(EXTRA_TOTAL_BALANCE, 0);
		}
		minWithdrawAmount = AllOnlineApp.getAppConfig().getBalance_min_withdraw_amount();
		withdrawDealDays = AllOnlineApp.getAppConfig().getBalance_withdraw_deal_with_days();
		
		initViews();
	}
	
	private void initViews() {
		initContentViews();
		
		leftButton = (ImageView) findViewById(R.id.actionbar_left);
        leftButton.setOnClickListener(this);
        titleText = (TextView)findViewById(R.id.actionbar_title);
        titleText.setText(R.string.withdraw_deposit);
        
        amountInput = (EditText) findViewById(R.id.withdraw_amount);
        amountInput.addTextChangedListener(amountWatcher);
        wxidInput = (EditText) findViewById(R.id.withdraw_wxid);
        findViewById(R.id.withdraw_all).setOnClickListener(this);
        ((TextView) findViewById(R.id.withdraw_amount_total)).setText(String.format(
        		getResources().getString(R.string.withdraw_deposit_curr_total_amount), StringUtils.formatAmount(totalBalance, 2)));
        errorTip = (TextView) findViewById(R.id.withdraw_error_tip);
        
        ((TextView) findViewById(R.id.withdraw_tip)).setText(getString(R.string.withdraw_deposit_tip,
        		StringUtils.formatAmount(minWithdrawAmount, 2), withdrawDealDays));
        withdrawButton = (TextView) findViewById(R.id.withdraw);
        withdrawButton.setOnClickListener(this);
	}
	
	protected final void initContentViews() {
        contentView = findViewById(R.id.contentView);
        contentViewGone = findViewById(R.id.contentView_gone);
        contentViewGoneProgress = (ProgressBar) findViewById(R.id.contentView_gone_progress);
        contentViewGoneText = (TextView) findViewById(R.id.contentView_gone_tv);

        // Tapping the offline notice retries through getContentFromNet only while its progress bar
        // is GONE, so taps during a running load do nothing.
        contentViewGone.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (contentViewGoneProgress != null
                        && contentViewGoneProgress.getVisibility() == View.GONE)
                	getContentFromNet();
            }
        });
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.actionbar_left:
			finish();
			break;
		// Fills the field with the whole balance and puts the cursor at the end. The text change
		// runs amountWatcher, which recomputes withdrawAmount.
		case R.id.withdraw_all:
			String total = StringUtils.formatAmount(totalBalance, 2);
			amountInput.setText(total);
			amountInput.setSelection(total.length());
			break;
		case R.id.withdraw:
			// The request is sent only when StringUtils.isValidWxid accepts the id. It passes this
			// activity's hashCode(), the user ticket, the id and withdrawAmount. Otherwise the
			// error tip is shown and focus moves to the id field.
			if (walletService!=null) {
				if (isWxidValid()) {
					errorTip.setVisibility(View.GONE);
					String ticket = AllOnlineApp.getCommunityUser().getTicket();
					String wxid = wxidInput.getText().toString();
					pendingRequestId = walletService.withdraw(hashCode(), ticket, wxid, withdrawAmount);
					showLoading();
				} else {
					errorTip.setText(R.string.withdraw_wxid_error);
					errorTip.setVisibility(View.VISIBLE);
					wxidInput.requestFocus();
				}
			}
			break;
		default:
			break;
		}
	}
	
	private boolean isWxidValid() {
		String wxid = wxidInput.getText().toString();
		return StringUtils.isValidWxid(wxid);
	}
	
	private void showLoading(){
		// A single dialog is created and reused. It cannot be cancelled by the back key or an
		// outside tap, so it stays until callback hides it.
		if(loadingDialog == null){
			loadingDialog = new LoadingDialog(this);
		}
		loadingDialog.setCancelable(false);
		loadingDialog.setCanceledOnTouchOutside(false);
		try {
			loadingDialog.setMessage(getString(R.string.please_wait));
		} catch (Exception e) {
			e.printStackTrace();
		}
		loadingDialog.show();
	}
	
	private void hideLoading() {
		if (loadingDialog!=null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}
	
	private void goToSuccess() {
		String wxid = wxidInput.getText().toString();
		// Re-parses the field with the same rounding as the watcher, so 20.5 becomes 2050.
		long amount = Math.round(Double.valueOf(amountInput.getText().toString()) * 100);
		Intent intent = new Intent(this, WithdrawDepositSuccessActivity.class);
		intent.putExtra(EXTRA_WITHDRAW_WXID, wxid);
		intent.putExtra(EXTRA_WITHDRAW_AMOUNT, amount);
		startActivity(intent);
	}
	
    private TextWatcher amountWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
    		// Runs after each edit and removes the character before the cursor when the text
    		// breaks the format. Each deletion or insertion re-enters the watcher with the
    		// corrected text.
    		String content = amountInput.getText().toString();
    		int start1 = amountInput.getSelectionStart();//返回光标所在结束
    		int end1 = content.length();
    		
    		// A second dot is present: the character before the cursor, usually the dot just
    		// typed, is removed.
    		if(content.indexOf(".") != content.lastIndexOf(".")) {
    			amountInput.getText().delete(start1-1, start1);
    		} else {
    			int index = content.indexOf(".");
    			// A leading dot gets a 0 in front, so .5 becomes 0.5.
    			if(index == 0) {
    				amountInput.getText().insert(0, "0");
    			} else {
    				if(index > 0) {
    					if (start1 <= index) { //0~index
    						// The cursor is in the integer part. More than eight digits before the
    						// dot (the dot at index 9 or later) drops the digit just typed.
    						if (index > 8) {
    							amountInput.getText().delete(start1 -1, start1);
    						}
    					} else {//index+1,index+2,index+3
    						// The cursor is in the fractional part, where the text may end at most
    						// at index+3, which is two decimals. For 1.234 (length 5 > 1+3), the
    						// digit before the cursor is removed, as it is for any cursor more
    						// than three places past the dot.
    						if(start1 - index < 4) {
    							if(end1 <= index + 3) return;
    							else amountInput.getText().delete(start1-1, start1);
    						} else {
    							amountInput.getText().delete(start1-1, start1);
    						}
    					}
    				} else if (index == -1) {//index == -1
    					// With no dot, up to eight digits are kept; a ninth removes the character
    					// before the cursor.
    					if (end1 <= 8) return;
    					amountInput.getText().delete(start1-1, start1);
    				}
    			}
    		}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			String amount = amountInput.getText().toString();
			// Non-empty text clears the tip and enables the button, and the checks below may
			// disable it again. With a 20000 minimum, 150 gives 15000 and the button stays
			// disabled. An amount above totalBalance also shows the over-balance tip.
			if (amount.length()>0) {
				errorTip.setVisibility(View.GONE);
				withdrawButton.setEnabled(true);
				long amounts = Math.round(Double.valueOf(amount) * 100);
				withdrawAmount = amounts;
				if (amounts < minWithdrawAmount) {
					withdrawButton.setEnabled(false);
				}
				if (amounts > totalBalance) {
					errorTip.setVisibility(View.VISIBLE);
					errorTip.setText(R.string.withdraw_deposit_more_than_total_amount);
					withdrawButton.setEnabled(false);
				}
			} else {
				// Empty text resets withdrawAmount to 0 and disables the button.
				withdrawAmount = 0;
				errorTip.setVisibility(View.GONE);
				withdrawButton.setEnabled(false);
			}
		}
	};
	
	@Override
	public void callback(int requestId, Result result) {
		if (result==null) {
			return ;
		}
		// Status -10 shows the network error toast for any request, without checking the id. Only
		// API 2602 replies carrying the pending id are handled as the withdrawal result.
		if (result.statusCode==-10) {
			hideLoading();
			Toast.makeText(WithdrawDepositActivity.this, 
					getResources().getString(R.string.withdraw_network_error), Toast.LENGTH_LONG).show();
		} else if (pendingRequestId==requestId && result.apiCode==2602) {
			hideLoading();
			// A successful reply carries an Error object. Code 10002 shows the
			// insufficient-balance toast and code 0 opens the success screen; any other code only
			// closes the dialog.
			if (result.success) {
				Error error = (Error) result.mResult;
				if (error.getCode()==10002) {
					Toast.makeText(WithdrawDepositActivity.this, 
							getResources().getString(R.string.withdraw_error_balance_insufficient), Toast.LENGTH_LONG).show();
				}
				if (error.getCode()==0) {
					goToSuccess();
				}
			} else {
				Toast.makeText(WithdrawDepositActivity.this, 
						getResources().getString(R.string.withdraw_network_error), Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Unregisters before super.onDestroy, so the shared service stops calling back into this
		// activity.
		if (walletService!=null) {
			walletService.removeCallback(this);
		}
		super.onDestroy();
	}
}
