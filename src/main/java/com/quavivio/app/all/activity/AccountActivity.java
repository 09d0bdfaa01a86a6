/*
 * Shows the logged-in account's details from the app-wide AllOnlineApp.sAccount and sToken, and
 * offers back, switch-account, call-provider and change-password actions. onCreate must look up
 * the views before filling and wiring them, since both steps use the view fields. Switching
 * accounts logs out through ActivityService, releases GeoUtil, opens LoginActivity and closes all
 * tracked activities.
 */
package com.quavivio.app.all.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.R;
import com.quavivio.app.all.service.ActivityService;
import com.quavivio.app.framework.app.ActivityStateManager;
import com.quavivio.app.framework.util.StringUtils;
import com.quavivio.app.newbusiness.ui.base.BaseActivityY;
import com.quavivio.app.util.GeoUtil;

/**
 * 用户信息页面
 */
public class AccountActivity extends BaseActivityY implements View.OnClickListener{
	private TextView titleText;
	private ImageButton leftButton;
	private Button switchButton;
	private TextView nameText;
	private TextView accountText;
	private TextView typeText;
	private TextView spNameText;
	private TextView spContactText;
	private TextView spAddrText;
	private TextView spPhoneText;
	private View pwdChangeLayout;
	private View phoneLayout;
	/**
	 * Obtained once in onCreate; it is used only for logout when the user switches account.
	 */
	private ActivityService accountManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
		accountManager = ActivityService.getInstance(this);
        initViews();
		showAccountInfo();
        bindListeners();
    }

    private void initViews() {
        titleText = (TextView) findViewById(R.id.title_text);
        leftButton = (ImageButton) findViewById(R.id.left_button);
        switchButton = (Button) findViewById(R.id.btn_switch_account);
        nameText = (TextView) findViewById(R.id.tv_name);
        accountText = (TextView) findViewById(R.id.tv_account);
        typeText = (TextView) findViewById(R.id.tv_type);
        spNameText = (TextView) findViewById(R.id.tv_sp_name);
        spContactText = (TextView) findViewById(R.id.tv_sp_contact);
        spAddrText = (TextView) findViewById(R.id.tv_sp_addr);
        spPhoneText = (TextView) findViewById(R.id.tv_sp_phone);
        pwdChangeLayout = findViewById(R.id.ll_pwd_change);
        phoneLayout = findViewById(R.id.ll_phone);
    }

    private void showAccountInfo(){
		titleText.setText(R.string.account_info);
		leftButton.setVisibility(View.VISIBLE);
    	leftButton.setBackgroundResource(R.drawable.icon_back);
		// Each field is filled only when its value is non-empty, so empty values keep whatever
		// text the layout defines.
		if (!StringUtils.isEmpty(AllOnlineApp.sAccount)) {
			accountText.setText(AllOnlineApp.sAccount);
		}
		// AllOnlineApp.sToken is dereferenced without a null check here and in onClick, so this
		// screen must only open after a token has been set.
		if (!StringUtils.isEmpty(AllOnlineApp.sToken.name)) {
    		nameText.setText(AllOnlineApp.sToken.name);
    	}
		if (!StringUtils.isEmpty(AllOnlineApp.sToken.sp_name)) {
			spNameText.setText(AllOnlineApp.sToken.sp_name);
		}
		if (!StringUtils.isEmpty(AllOnlineApp.sToken.sp_contact)) {
			spContactText.setText(AllOnlineApp.sToken.sp_contact);
		}
		if (!StringUtils.isEmpty(AllOnlineApp.sToken.sp_addr)) {
			spAddrText.setText(AllOnlineApp.sToken.sp_addr);
		}
    	if (!StringUtils.isEmpty(AllOnlineApp.sToken.sp_phone)) {
			spPhoneText.setText(AllOnlineApp.sToken.sp_phone);
		}
    }
    
    private void bindListeners() {
    	leftButton.setOnClickListener(this);
    	switchButton.setOnClickListener(this);
		pwdChangeLayout.setOnClickListener(this);
		phoneLayout.setOnClickListener(this);
    }
    @Override
    public void onClick(View v) {
    	Intent intent;
    	switch (v.getId()) {
		case R.id.left_button:
			finish();
			break;
		case R.id.btn_switch_account:
			// The logout receives the current token and account before GeoUtil is released and
			// LoginActivity starts with fromBoot set to false.
			accountManager.logout(0, AllOnlineApp.sToken.access_token, AllOnlineApp.sAccount);
			GeoUtil.release(this);
			intent = new Intent(this, LoginActivity.class);
		    intent.putExtra("fromBoot", false);
			startActivity(intent);
			// Started before finishAll so that the login screen is already queued when the other
			// activities are closed.
			ActivityStateManager.finishAll();
			break;
		case R.id.ll_phone:
			if (!StringUtils.isEmpty(AllOnlineApp.sToken.sp_phone)) {
				try {
					// ACTION_CALL dials straight away and needs the call permission. Without it,
					// startActivity throws SecurityException, which is only logged, so the tap
					// does nothing visible.
					intent = new Intent(Intent.ACTION_CALL);
					intent.setData(Uri.parse("tel:"+ AllOnlineApp.sToken.sp_phone));
					startActivity(intent);
				} catch (SecurityException e) {
					e.printStackTrace();
				}
			}
			break;
		case R.id.ll_pwd_change:
		    // One fixed account name is refused a password change and gets a warning toast
		    // instead. The null check keeps equals from failing before login.
		    if (AllOnlineApp.sAccount != null  && AllOnlineApp.sAccount.equals("体验用户")){
                Toast.makeText(this, getString(R.string.modify_warm), Toast.LENGTH_SHORT).show();
            } else {
                startActivity(new Intent(this, ModifyPwdActivity.class));
            }
			break;
		default:
			break;
		}
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
