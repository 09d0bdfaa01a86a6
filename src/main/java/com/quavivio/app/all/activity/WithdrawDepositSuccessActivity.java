/*
 * Shows the result of a withdrawal request: the masked account and the amount from the intent,
 * plus a countdown back to MyWalletActivity. onResume posts the first tick to handler, which
 * updates the countdown once a second and returns to the wallet after showing 0. The back arrow,
 * the complete button and the back key all return at once.
 */
package com.quavivio.app.all.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavivio.app.all.R;
import com.quavivio.app.all.patternlock.FieldValidator;
import com.quavivio.app.newbusiness.ui.base.BaseActivityY;
import com.quavivio.app.newbusiness.ui.wallet.MyWalletActivity;
import com.quavivio.app.util.StringUtils;

public class WithdrawDepositSuccessActivity extends BaseActivityY implements View.OnClickListener {

	private static final int COUNTDOWN_MSG=0;

	private String bankCard = "";
	private long amount = 0;

	private TextView countdownText;
	private Button completeButton;
	private TextView titleText;
	
	/**
	 * Seconds left, shown from 10 down to 0, so the automatic return comes after about ten
	 * seconds.
	 */
	private int countdown = 10;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_withdraw_deposit_success);
		cancelToast();
	}

	private void cancelToast() {
		Intent intent = getIntent();
		if (intent != null) {
			// The account the money went to: WithdrawActivity's bank card, else
			// WithdrawDepositActivity's WeChat id. A missing amount shows as 0.00.
			bankCard = intent.hasExtra("withdraw_bank_card") ? intent.getStringExtra("withdraw_bank_card") : intent.getStringExtra("withdraw_wxid");
			amount = intent.getLongExtra("withdraw_amount", 0);
		}
		((ImageView) findViewById(R.id.actionbar_left)).setOnClickListener(this);
		((TextView) findViewById(R.id.wechat_id)).setText(FieldValidator.maskWechatId(bankCard));
		((TextView) findViewById(R.id.withdraw_amount)).setText(getString(R.string.money_unit)+StringUtils.formatAmount(amount, 2));
		countdownText = (TextView) findViewById(R.id.time);
		completeButton = (Button) findViewById(R.id.btnComplete);
		completeButton.setOnClickListener(this);
		titleText = (TextView)findViewById(R.id.actionbar_title);
        titleText.setText(R.string.withdraw_request_detail);
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		handler.sendEmptyMessage(COUNTDOWN_MSG);
	}
	
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            
        	switch(msg.what){
        		case COUNTDOWN_MSG:
        			// Shows the current value and then decrements it. When the value drops below
        			// 0, the screen returns to the wallet instead of scheduling the next tick one
        			// second later.
        			if(countdown>=0){
        				countdownText.setText(String.format(getString(R.string.withdraw_success_countdown), countdown));
        				
        				countdown--;
        				if(countdown<0){
        					returnToWallet();
        					return;
        				}
        				handler.sendEmptyMessageDelayed(COUNTDOWN_MSG, 1000);
        			}
        			break;
            }
            
            super.handleMessage(msg);
        }
    };
    
    private void returnToWallet(){
    	Intent intent = new Intent(this, MyWalletActivity.class);
		// Passes need_refresh=true to the wallet screen, and finishes this screen so it does not
		// stay in the back stack.
		intent.putExtra("need_refresh", true);
		startActivity(intent);
		finish();
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.actionbar_left:
		case R.id.btnComplete:
			returnToWallet();
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		// Removes pending ticks, so no delayed message runs returnToWallet after the activity is
		// destroyed.
		if(handler!= null){
			handler.removeCallbacksAndMessages(null);
			handler=null;
		}
		
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed(){
		returnToWallet();
		finish();
	}
}
