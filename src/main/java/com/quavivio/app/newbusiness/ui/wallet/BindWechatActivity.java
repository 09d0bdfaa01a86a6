/*
 * Handles both its buttons in one onClick: back finishes, and any other click asks WeChat to
 * authorize with scope snsapi_userinfo after checking the WeChat app is installed and registering
 * the app id. WeChat's answer is not handled here; it arrives outside this activity.
 */
package com.quavivio.app.newbusiness.ui.wallet;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quavivio.app.all.R;
import com.quavivio.app.newbusiness.ui.base.BaseActivityY;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Binding a WeChat account to the community user, which the wallet and red packets need: the user
 * authorizes the app in the WeChat app. Without the WeChat app nothing is bound.
 */
public class BindWechatActivity extends BaseActivityY implements View.OnClickListener {
    /** The app's id at WeChat. */
    static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_wechat);
        ((TextView) findViewById(R.id.header_title)).setText(R.string.bind_wechat);
        findViewById(R.id.header_back).setOnClickListener(this);
        findViewById(R.id.btnBindWechat).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.header_back) {
            finish();
            return;
        }
        // The true argument asks the SDK to check the app's signature.
        IWXAPI api = WXAPIFactory.createWXAPI(this, WECHAT_APP_ID, true);
        if (!api.isWXAppInstalled()) {
            showToast(getString(R.string.bind_wechat_not_installed));
            return;
        }
        api.registerApp(WECHAT_APP_ID);
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // The state string comes back with WeChat's answer, letting the receiver tell a bind apart
        // from other authorizations.
        req.state = "bind_wechat";
        // A false from sendReq, as when WeChat cannot be launched, shows the same not-installed
        // message.
        if (!api.sendReq(req)) {
            showToast(getString(R.string.bind_wechat_not_installed));
        }
    }
}
