/*
 * Shows a web page in a WebView under an action bar whose title follows the page. The URL and
 * title come from the URL and TITLE intent extras, with a default URL and a string resource used
 * when an extra is absent. The URL is passed through ReWebViewClient.modifyUrl before loading. The
 * action-bar left button and the hardware back key both step back through the WebView history, and
 * close the screen only when there is no history left.
 */
package com.quavivio.app.all.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.quavivio.app.all.R;
import com.quavivio.app.all.webview.ReWebChomeClient;
import com.quavivio.app.all.webview.ReWebViewClient;

public class DisclaimerActivity extends CommunityWebViewActivity implements
		View.OnClickListener {
	public final static String EXTRA_URL = "URL";
	public final static String EXTRA_TITLE = "TITLE";

	private TextView titleView;

	private String url = "https://disclaimer.example/statement/index.html";// default
																					// disclaimer
	private String title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_disclaimer);
		initViews();
		initData();
	}

	private void initViews() {
		findViewById(R.id.actionbar_left).setOnClickListener(this);
		titleView = (TextView) findViewById(R.id.actionbar_title);
		webView = (WebView) findViewById(R.id.webViewDisclaimer);

		// initWebView and webViewClient are inherited from CommunityWebViewActivity, so webView is
		// assigned first.
		initWebView();

		webView.setWebChromeClient(new ReWebChomeClient(this, webViewClient) {
			@Override
			public void onReceivedTitle(WebView view, String titleStr) {
				// The page's own title replaces the action-bar text each time a title arrives,
				// including after back navigation.
				titleView.setText(titleStr);
				super.onReceivedTitle(view, titleStr);
			}
		});
	}

	private void initData() {
		try {
			title = getString(R.string.disclaimer_of_liability);

			Intent intent = getIntent();
			if (intent != null) {
				String titleTemp = intent.getStringExtra(EXTRA_TITLE);
				String urlTemp = intent.getStringExtra(EXTRA_URL);

				title = null == titleTemp ? title : titleTemp;
				url = null == urlTemp ? url : urlTemp;

				// modifyUrl runs only when an intent is present, so with a null intent the default
				// URL loads unchanged.
				url = ReWebViewClient.modifyUrl(url);
			}

			// Any exception while reading extras or loading is caught and ignored, so the screen
			// stays open with nothing loaded.
			webView.loadUrl(url);
		} catch (Exception e) {
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.actionbar_left: {
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				finish();
			}
			break;
		}
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
