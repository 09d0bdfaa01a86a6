/*
 * Loads the server's command page for one device into a WebView, passing the device imei, the
 * account and the access token as query parameters. When the screen is opened for an offline
 * device, it also shows a notice above the page.
 */
package com.quavivio.app.all.activity;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.R;
import com.quavivio.app.all.bean.Device;
import com.quavivio.app.all.service.ActivityService;
import com.quavivio.app.newbusiness.ui.base.BaseActivityY;

/**
 * The commands of a device (extra "device_data"), a page of the server's; an offline device (extra
 * "off_line") runs them once it is online again, which the page's notice says.
 */
public class CommandListWebActivity extends BaseActivityY {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_monitor_page);
        ((TextView) findViewById(R.id.page_title)).setText(R.string.command_list_title);
        findViewById(R.id.header_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // This may be null, in which case the imei parameter is sent as an empty string.
        Device d = (Device) getIntent().getSerializableExtra(MonitorParentFragment.EXTRA_DEVICE_DATA);
        if (getIntent().getBooleanExtra(MonitorParentFragment.EXTRA_OFF_LINE, false)) {
            TextView notice = (TextView) findViewById(R.id.page_notice);
            notice.setText(R.string.command_offline);
            notice.setVisibility(View.VISIBLE);
        }
        WebView web = (WebView) findViewById(R.id.page_web);
        web.setVisibility(View.VISIBLE);
        // Setting a WebViewClient keeps link navigation inside this WebView instead of handing it
        // to a browser.
        web.setWebViewClient(new WebViewClient());
        // appendQueryParameter encodes each value, so an account or token containing characters
        // such as & or spaces does not break the query string.
        web.loadUrl(Uri.parse(ActivityService.url("commandList.html")).buildUpon()
                .appendQueryParameter("imei", d == null ? "" : d.imei)
                .appendQueryParameter("account", AllOnlineApp.sAccount)
                .appendQueryParameter("token", AllOnlineApp.sToken.access_token).build().toString());
    }
}
