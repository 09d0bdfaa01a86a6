/*
 * Hosts a WebView with JavaScript, DOM storage and file access turned on, exposes a JSInterface to
 * page scripts and routes page file-upload requests to an image picker. A subclass assigns webView
 * and then calls cancelToast, which shows a loading dialog and configures the view and its
 * clients. openFileChooserCallBack stores the page's ValueCallback and starts the picker, and
 * onActivityResult answers that callback with a file Uri or null and clears it. onDestroy hides
 * the view, releases the interface and destroys the WebView after a delay.
 */
package com.quavivio.app.all.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.quavivio.app.all.R;
import com.quavivio.app.all.webview.ImageUtil;
import com.quavivio.app.all.webview.JSInterface;
import com.quavivio.app.all.webview.ProgressDialogEx;
import com.quavivio.app.all.webview.ReWebChomeClient;
import com.quavivio.app.all.webview.ReWebViewClient;
import com.quavivio.app.newbusiness.ui.base.BaseActivityY;

import java.io.File;

public class BaseWebViewActivity extends BaseActivityY implements ReWebChomeClient.OpenFileChooserCallBack {
	protected WebView webView;
	protected ProgressDialogEx loadingDialog;
	/**
	 * The pending answer for the page's file input, held between openFileChooserCallBack and
	 * onActivityResult and set back to null once answered.
	 */
	protected ValueCallback<Uri> uploadMsg;
	/**
	 * Kept so that ImageUtil can resolve the chosen path from both the request intent and the
	 * result intent.
	 */
	protected Intent chooserIntent;
	protected static final int REQUEST_FILE_CHOOSER = 0;
	private JSInterface jsInterface;

	@Override
	protected void onDestroy() {
		try {
			super.onDestroy();
			// The WebView is hidden at once and destroyed three seconds later through a Handler on
			// the current thread; the null check skips it if it was already cleared.
			webView.setVisibility(View.GONE);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (webView != null) {
						try {
							webView.destroy();
							webView = null;
						} catch (Exception e) {
						}
					}
				}
			}, 3 * 1000);
			if (jsInterface != null) {
				jsInterface.release();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void cancelToast() {
		// webView must already be assigned, since every step after the dialog dereferences it; the
		// dialog gets a 30 * 1000 ms timeout argument, and both of its cancel hooks are empty.
		loadingDialog = ProgressDialogEx.show(this, "", getString(R.string.is_loading), true, 30 * 1000,
				new ProgressDialogEx.OnCancelListener2() {
					@Override
					public void onCancel(DialogInterface dialog) {
					}

					@Override
					public void onAutoCancel(DialogInterface dialog) {

					}
				});
		webView.setInitialScale(80);
		webView.setScrollbarFadingEnabled(true);
		webView.setWebViewClient(new ReWebViewClient());
		// The chrome client receives this activity as its file chooser callback, together with the
		// loading dialog.
		webView.setWebChromeClient(new ReWebChomeClient(this, loadingDialog));
		webView.getSettings().setDefaultTextEncodingName("UTF-8");
		WebSettings webSettings = webView.getSettings();
		// zoom setting
		webSettings.setBuiltInZoomControls(false);
		webSettings.setSupportZoom(false);
		WebSettings.ZoomDensity defaultZoom = WebSettings.ZoomDensity.MEDIUM;
		// Low density uses CLOSE and high uses FAR, while medium and any other density, such as
		// xhdpi, keep the MEDIUM default.
		switch (getResources().getDisplayMetrics().densityDpi) {
		case DisplayMetrics.DENSITY_LOW:
			defaultZoom = WebSettings.ZoomDensity.CLOSE;
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			defaultZoom = WebSettings.ZoomDensity.MEDIUM;
			break;
		case DisplayMetrics.DENSITY_HIGH:
			defaultZoom = WebSettings.ZoomDensity.FAR;
			break;
		}
		webSettings.setDefaultZoom(defaultZoom);
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setBlockNetworkImage(false);
		webSettings.setGeolocationEnabled(true);
		// Mixed content mode exists only from API 21, hence the guard.
		if (Build.VERSION.SDK_INT >= 21) {
			webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}
		jsInterface = new JSInterface(this, webView);
		// Page scripts reach the interface under the name native, and it is released in onDestroy.
		webView.addJavascriptInterface(jsInterface, "native");
		ensureImageDir();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A cancelled or failed pick still answers the pending callback with null and clears it.
		if (resultCode != RESULT_OK) {
			if (requestCode == REQUEST_FILE_CHOOSER && uploadMsg != null) {
				uploadMsg.onReceiveValue(null);
				uploadMsg = null;
			}
			return;
		}

		switch (requestCode) {
		case REQUEST_FILE_CHOOSER:
			try {
				if (uploadMsg != null) {
					// 没有可用的文件时回答null，页面的文件选择才会结束
					Uri uri = null;
					// The Uri is sent only when a non-empty path resolves to an existing file;
					// otherwise null is sent.
					String path = ImageUtil.retrievePath(this, chooserIntent, intent);
					if (!TextUtils.isEmpty(path)) {
						File file = new File(path);
						if (file.exists()) {
							uri = Uri.fromFile(file);
						}
					}
					uploadMsg.onReceiveValue(uri);
					uploadMsg = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
	}

	@Override
	public void openFileChooserCallBack(ValueCallback<Uri> uploadMsg, String acceptType) {
		this.uploadMsg = uploadMsg;
		chooserIntent = ImageUtil.choosePicture();
		// Request code 0 lets onActivityResult route the result back to uploadMsg.
		startActivityForResult(chooserIntent, REQUEST_FILE_CHOOSER);
	}

	/**
	 * Creates the picker's image directory, including any parent directories, when it does not
	 * exist yet.
	 */
	private void ensureImageDir() {
		String imagePath = ImageUtil.getDirPath();
		File imageDir = new File(imagePath);
		if (!imageDir.exists()) {
			imageDir.mkdirs();
		}
	}

}
