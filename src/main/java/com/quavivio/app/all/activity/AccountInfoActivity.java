/*
 * Shows the account's service-provider details on a simple screen whose only action is the back
 * button. The values are read once, at creation, from the login token held in AllOnlineApp.sToken.
 * They are not refreshed while the screen stays open.
 */
package com.quavivio.app.all.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.R;
import com.quavivio.app.all.bean.Token;
import com.quavivio.app.newbusiness.ui.base.BaseActivityY;

/**
 * The service provider of the account, as the login told it: name, contact, phone and address.
 */
public class AccountInfoActivity extends BaseActivityY {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_info);
        ((TextView) findViewById(R.id.title_text)).setText(R.string.sp_info_title);
        // The title bar's left button is made visible and closes the screen.
        ImageButton back = (ImageButton) findViewById(R.id.left_button);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Each text view receives its token field unchanged, with no formatting.
        Token token = AllOnlineApp.sToken;
        ((TextView) findViewById(R.id.tv_sp_name)).setText(token.sp_name);
        ((TextView) findViewById(R.id.tv_sp_contact)).setText(token.sp_contact);
        ((TextView) findViewById(R.id.tv_sp_phone)).setText(token.sp_phone);
        ((TextView) findViewById(R.id.tv_sp_addr)).setText(token.sp_addr);
    }
}
