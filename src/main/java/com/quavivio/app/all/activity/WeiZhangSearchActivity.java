/*
 * Shows a web page in a full-screen WebView under a fixed title, with a back button that closes
 * the screen. onCreate configures the WebView first: initial scale, zoom chosen by screen density,
 * JavaScript, DOM storage and cache-first loading. It then loads the address returned by
 * GpnsBinder.getUrl(). SearchWebViewClient ties a LoadingDialog to each page load, and onDestroy
 * detaches and destroys the WebView.
 */
package com.quavivio.app.all.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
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
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebSettings.ZoomDensity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.quavivio.app.all.R;
import com.quavivio.app.all.service.GpnsBinder;
import com.quavivio.app.framework.widget.LoadingDialog;
import com.quavivio.app.newbusiness.ui.base.BaseActivityY;

public class WeiZhangSearchActivity extends BaseActivityY {
	private ImageButton backButton;
	private WebView webView;
	private TextView titleText;
	private LoadingDialog loadingDialog;
	
    @SuppressLint("SetJavaScriptEnabled") @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_weizhang_search);
        backButton = (ImageButton)findViewById(R.id.left_button);
        backButton.setVisibility(View.VISIBLE);
        backButton.setBackgroundResource(R.drawable.icon_back);
        backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                  finish();
			}
		});
        webView = (WebView)findViewById(R.id.webview);
        titleText = (TextView)findViewById(R.id.title_text);
        titleText.setText("车辆违章查询");
        // The initial scale is a percentage, so 80 opens the page at 80 percent.
        webView.setInitialScale(80);
        webView.setScrollbarFadingEnabled(true);
        webView.setWebViewClient(new SearchWebViewClient());
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        WebSettings webSettings = webView.getSettings();
		webSettings.setBuiltInZoomControls(false);
		webSettings.setSupportZoom(false);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int mDensity = metrics.densityDpi;
		// Screen densities map to zoom levels: 120 dpi gets CLOSE, 160 gets MEDIUM and 240 gets
		// FAR. Any other value, such as 320 or 480, keeps this MEDIUM default.
		ZoomDensity mZoomDensity = ZoomDensity.MEDIUM;
		switch (mDensity) {
			case 120:
				mZoomDensity = ZoomDensity.CLOSE;
				break;
			case 160:
				mZoomDensity = ZoomDensity.MEDIUM;
				break;
			case 240:
				mZoomDensity = ZoomDensity.FAR;
				break;
		}
		webSettings.setDefaultZoom(mZoomDensity);
		webSettings.setRenderPriority(RenderPriority.HIGH);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		
		//以下设置支持处理webview显示alert弹出框
		webSettings.setJavaScriptEnabled(true);  
		webSettings.setAllowFileAccess(true);
		// Cached resources are used even when stale; the network is used only when nothing is
		// cached.
		webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);
		
		// The title callback only runs the default behaviour, so the toolbar keeps the fixed title
		// set above.
		webView.setWebChromeClient(new WebChromeClient(){

			@Override
			public void onReceivedTitle(WebView view, String arg1) {
				super.onReceivedTitle(view, arg1);
			}
			
		});
		// The load starts only after the client and settings are in place, so the first page's
		// start and finish events reach SearchWebViewClient.
		webView.loadUrl(GpnsBinder.getUrl());
    }
    
	@Override
	public void onBackPressed(){
		super.onBackPressed();
		finish();
	}
    
    /**
     * Shows one loading dialog per started page and closes it when the page finishes. The other
     * callbacks keep the default behaviour, except SSL errors.
     */
    class SearchWebViewClient extends WebViewClient{


		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if(loadingDialog != null && loadingDialog.isShowing()){
				loadingDialog.dismiss();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Dismisses a dialog left from an earlier start before replacing the field, so only
			// one loading dialog is on screen at a time.
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			loadingDialog = LoadingDialog.show(WeiZhangSearchActivity.this, "", "",
					true, 30000, new LoadingDialog.LoadingDialogListener() {
							
						@Override
						public void onDismiss(DialogInterface dialog) {
								
						}
							
						@Override
						public void onCancel(DialogInterface dialog) {
								
						}
					});

		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
			return super.shouldOverrideKeyEvent(view, event);
		}

		
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
		    // Any certificate error cancels the load instead of proceeding.
		    handler.cancel() ;   
		}
    	
    	
    }
    
    @Override
    protected void onDestroy() {
    	// An exception thrown during teardown is only printed, so onDestroy never propagates it.
    	try {
            super.onDestroy();    		
            if (null != webView) {
                // 网页view实例从父容器中剥离后再销毁
                ViewGroup parentView = (ViewGroup) webView.getParent();
                if (null != parentView) {
                    parentView.removeView(webView);
                }
                webView.destroy();    		
            }
		} catch (Exception e) {
	         e.printStackTrace();
		}
    }
    
    @Override
    public void onDetachedFromWindow() {
    	// Also destroys webView when the window is detached. The field is never cleared, so this
    	// can run on a WebView that onDestroy has already destroyed.
    	super.onDetachedFromWindow();
        if (null != webView) {
            webView.destroy();
        }
    }

}
