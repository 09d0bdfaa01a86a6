/*
 * Shows the page at GpnsBinder.getNewUserIndicationUrl() in a WebView under a title bar whose back
 * button closes the screen. onCreate does all setup only when isRestarted() is false. The setup
 * enables JavaScript, DOM storage, databases, file access, zoom and cache-first loading, and picks
 * the default zoom from screen density. The custom client cancels every page that has an SSL
 * error. onDestroy detaches and destroys the WebView, and onDetachedFromWindow destroys it as
 * well.
 */
package com.quavivio.app.all.activity;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.quavivio.app.all.R;
import com.quavivio.app.all.service.GpnsBinder;
import com.quavivio.app.framework.app.BaseActivity;

public class NewUserIndicationActivity extends BaseActivity {

    private WebView webView;
    private TextView titleView;
    private ImageButton backButton;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When isRestarted() is true, nothing is set up and webView stays null, which the null
        // checks in the teardown methods allow for.
        if (!isRestarted()) {
            // A window feature has to be requested before setContentView, so this order matters.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.activity_newuserindication);

            this.backButton = (ImageButton) this.findViewById(R.id.left_button);
            this.backButton.setVisibility(View.VISIBLE);
            this.backButton.setBackgroundResource(R.drawable.icon_back);
            this.backButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            this.webView = (WebView) this.findViewById(R.id.webview);
            this.titleView = (TextView) this.findViewById(R.id.title_text);
            this.titleView.setText(R.string.new_user_indication);
            this.webView.loadUrl(GpnsBinder.getNewUserIndicationUrl());
            // The page starts at 80 percent scale.
            this.webView.setInitialScale(80);
            this.webView.setScrollbarFadingEnabled(true);
            this.webView.setWebViewClient(new IndicationWebViewClient());
            this.webView.getSettings().setDefaultTextEncodingName("UTF-8");
            android.webkit.WebSettings settings = this.webView.getSettings();
            settings.setBuiltInZoomControls(true);
            settings.setSupportZoom(true);
            // Low density maps to CLOSE, medium to MEDIUM and high to FAR. Any other density, for
            // example 320 dpi, keeps the MEDIUM default.
            int screen_density = this.getResources().getDisplayMetrics().densityDpi;
            android.webkit.WebSettings.ZoomDensity zoomDensity = android.webkit.WebSettings.ZoomDensity.MEDIUM;
            switch (screen_density) {
                case DisplayMetrics.DENSITY_LOW:
                    zoomDensity = android.webkit.WebSettings.ZoomDensity.CLOSE;
                    break;
                case DisplayMetrics.DENSITY_MEDIUM:
                    zoomDensity = android.webkit.WebSettings.ZoomDensity.MEDIUM;
                    break;
                case DisplayMetrics.DENSITY_HIGH:
                    zoomDensity = android.webkit.WebSettings.ZoomDensity.FAR;
                    break;
            }
            settings.setDefaultZoom(zoomDensity);
            settings.setRenderPriority(android.webkit.WebSettings.RenderPriority.HIGH);
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
            settings.setJavaScriptEnabled(true);
            settings.setAllowFileAccess(true);
            // Cached content is used when present, even if stale; the network is used only
            // otherwise.
            settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            settings.setDomStorageEnabled(true);
            settings.setDatabaseEnabled(true);
            this.webView.setWebChromeClient(new android.webkit.WebChromeClient() {

                @Override
                public void onReceivedTitle(WebView view, String title) {
                    super.onReceivedTitle(view, title);
                }
            });
        }
    }

    /**
     * Every override calls the superclass except onReceivedSslError, which cancels the load.
     */
    class IndicationWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                String failingUrl) {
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
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancelling means a page with a certificate error is not shown.
            handler.cancel();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // finish() is called after the default back handling.
        this.finish();
    }

    @Override
    protected void onDestroy() {
        // Any exception during teardown is printed and not rethrown.
        try {
            super.onDestroy();
            if (this.webView != null) {
                // The WebView is removed from its parent before destroy() so no view still holds
                // it.
                ViewGroup p = (ViewGroup) this.webView.getParent();
                if (p != null) {
                    p.removeView(this.webView);
                }
                this.webView.destroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.webView != null) {
            // Destroys the WebView when the window detaches, whether or not onDestroy has run.
            this.webView.destroy();
        }
    }

}
