/*
 * Shows an external web page inside the app. onCreate reads a title and a URL from the launching
 * intent, puts the title in the header, configures the WebView and loads the URL. The inner
 * WebViewClient shows a loading dialog each time a page starts and dismisses it when the page
 * finishes. Both callbacks share the loadingDialog field, so at most one dialog is tracked at a
 * time. The back button and the back key both close the activity, and teardown detaches the
 * WebView from its parent and destroys it.
 */
package com.quavivio.app.all.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.ZoomDensity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.quavivio.app.all.R;
import com.quavivio.app.framework.widget.LoadingDialog;
import com.quavivio.app.framework.widget.LoadingDialog.LoadingDialogListener;
import com.quavivio.app.newbusiness.ui.base.BaseActivityY;

public class ThirdServiceActivity extends BaseActivityY {

    private ImageButton leftBuutton;
    private TextView   titleText;
    private WebView    webView;
	private String      pageUrl;

	private String      pageName;
	private LoadingDialog loadingDialog;

	@SuppressLint({"SetJavaScriptEnabled"})
	@Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_third_service);
      	Intent i = getIntent();
		pageName = i.getStringExtra("name");
		pageUrl = i.getStringExtra("url");

		leftBuutton = (ImageButton) findViewById(R.id.left_button);
		leftBuutton.setVisibility(View.VISIBLE);
		leftBuutton.setBackgroundResource(R.drawable.icon_back);
		leftBuutton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				finish();
			}
		});
		webView = (WebView) findViewById(R.id.webview);
		titleText = (TextView) findViewById(R.id.title_text);
		titleText.setText(pageName);
		// 80 means the page first renders at 80 percent scale.
		webView.setInitialScale(80);
		webView.setScrollbarFadingEnabled(true);
		webView.setWebViewClient(new ThirdServiceWebViewClient());
		webView.getSettings().setDefaultTextEncodingName("UTF-8");
		final WebSettings settings = webView.getSettings();
		settings.setBuiltInZoomControls(false);
		settings.setSupportZoom(false);

		// 按屏幕密度设置默认缩放
		final DisplayMetrics dm = getResources().getDisplayMetrics();
		int scale = dm.densityDpi;
		ZoomDensity defaultZoomDensity = ZoomDensity.MEDIUM;
		// The mapping runs inversely. High density gets FAR (zoomed out) and low density gets
		// CLOSE. Any other density, for example 320 dpi, matches no case and keeps MEDIUM.
		switch (scale) {
			case DisplayMetrics.DENSITY_HIGH:
				defaultZoomDensity = ZoomDensity.FAR;
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				defaultZoomDensity = ZoomDensity.MEDIUM;
				break;
			case DisplayMetrics.DENSITY_LOW:
				defaultZoomDensity = ZoomDensity.CLOSE;
				break;
		}
		settings.setDefaultZoom(defaultZoomDensity);
		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		// Together with overview mode, the page lays out at its own viewport width and opens
		// zoomed out to fit the screen.
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setJavaScriptEnabled(true);
		settings.setAllowFileAccess(true);
		// Cached content is used whenever it exists, even if stale, and the network is used only
		// on a cache miss.
		settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The title callback only forwards to the superclass, so the header keeps the intent's
		// name rather than the page's title.
		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
			}
		});
		// 加载页面链接
		webView.loadUrl(pageUrl);

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.finish();
	}

	@Override
	protected void onDestroy() {
		// The WebView is removed from its parent before destroy() so it is no longer attached
		// while being torn down. Any exception is printed instead of propagating out of onDestroy.
		try {
			super.onDestroy();
			if (webView != null) {
				ViewGroup parent = (ViewGroup) webView.getParent();
				if (parent != null) {
					parent.removeView(webView);
				}
				webView.destroy();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDetachedFromWindow() {
		// This destroys the WebView when the window detaches, independently of onDestroy.
		super.onDetachedFromWindow();
		if (webView != null)
			webView.destroy();
	}

	class ThirdServiceWebViewClient extends WebViewClient {

		@Override
        public void onPageFinished(final WebView view, final String url) {
			super.onPageFinished(view, url);
			// The dialog is dismissed only if it is still showing.
			if (loadingDialog != null && loadingDialog.isDialogShowing()) {
				loadingDialog.dismiss();
			}
		}

		@Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// A dialog left from an earlier start, such as a redirect, is dismissed before a new
			// one is shown, so the field never loses track of a visible dialog.
			if (loadingDialog != null && loadingDialog.isDialogShowing()) {
				loadingDialog.dismiss();
			}
			// The listener's cancel and timeout callbacks are empty, so neither event stops the
			// page load.
			loadingDialog = LoadingDialog.show(ThirdServiceActivity.this, "", "",
											true, 30000, new LoadingDialogListener() {

													@Override
														public void onCancel(final DialogInterface dialog) {
													}

													@Override
														public void onTimeout(final DialogInterface dialog) {
													}
												});
		}

		@Override
		public void onReceivedError(final WebView view, final int errorCode, final String description,
			final String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			// This returns the default result, which leaves link navigation inside this WebView
			// instead of handing it to another app.
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public boolean shouldOverrideKeyEvent(final WebView view, final KeyEvent event) {
			return super.shouldOverrideKeyEvent(view, event);
		}

		@Override
		public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
			// 证书校验失败时取消加载
			handler.cancel();
		}
	}

}
