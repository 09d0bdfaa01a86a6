/*
 * Connects a WebView to its screen through the WebChromeClient hooks. onProgressChanged closes an
 * optional loading dialog when loading is done. onJsAlert shows a native dialog. onCreateWindow
 * gives the page a throwaway view whose link loads go to the ReWebViewClient with the original
 * view. onShowFileChooser hands file fields to the screen.
 */
package com.quavivio.app.all.webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Message;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The page's alerts show as the screen's own dialogs, and a page that opens a new window has it
 * loaded in the same view by the view's client. With a waiting dialog, the dialog closes once the
 * page has loaded; a screen that is an OpenFileChooserCallBack picks the files of the page's file
 * fields.
 */
public class ReWebChomeClient extends WebChromeClient {

    /** Picks a file for a page's file field and hands it to uploadMsg (null if none was picked). */
    public interface OpenFileChooserCallBack {
        void openFileChooserCallBack(ValueCallback<Uri> uploadMsg, String acceptType);
    }

    private final Activity activity;
    private final ReWebViewClient client;
    /**
     * Set only by the constructor that takes a dialog; otherwise it stays null and progress closes
     * nothing.
     */
    private ProgressDialogEx loadingDialog;

    public ReWebChomeClient(Activity activity, ReWebViewClient client) {
        this.activity = activity;
        this.client = client;
    }

    public ReWebChomeClient(Activity activity, ProgressDialogEx loadingDialog) {
        // This constructor creates its own ReWebViewClient, used only for the links of new
        // windows.
        this(activity, new ReWebViewClient());
        this.loadingDialog = loadingDialog;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        // Progress reaches 100 when a page has loaded. isShowing stops a second dismiss once the
        // dialog is closed or timed out.
        if (newProgress >= 100 && loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        if (activity.isFinishing()) {
            // Returning false lets the WebView handle the alert itself, so no dialog is attached
            // to a closing screen.
            return false;
        }
        // The dialog cannot be cancelled, so OK is the only way out and result.confirm always
        // runs; the page's script waits until it does.
        new AlertDialog.Builder(activity).setMessage(message).setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                }).show();
        // Tells the WebView the alert is handled here and that result will be confirmed.
        return true;
    }

    @Override
    public boolean onCreateWindow(final WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // The new window's view only catches where the page tries to go. Its loads go to client
        // with the original view, not the new one.
        WebView window = new WebView(activity);
        window.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView w, String url) {
                return client.shouldOverrideUrlLoading(view, url);
            }
        });
        ((WebView.WebViewTransport) resultMsg.obj).setWebView(window);
        // Handing over the view through the transport and sending the message completes the
        // window's creation; without this the page's window opening stalls.
        resultMsg.sendToTarget();
        return true;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        if (!(activity instanceof OpenFileChooserCallBack)) {
            // Returning false leaves the field to the WebView's default handling, and
            // filePathCallback is not used here.
            return false;
        }
        String[] types = fileChooserParams.getAcceptTypes();
        ((OpenFileChooserCallBack) activity).openFileChooserCallBack(new ValueCallback<Uri>() {
            @Override
            public void onReceiveValue(Uri value) {
                // The screen gives a single Uri or null, and the page's callback wants an array. A
                // null is passed on as null, which the page takes as no file picked.
                filePathCallback.onReceiveValue(value == null ? null : new Uri[]{value});
            }
        }, types == null || types.length == 0 ? "" : types[0]);
        // Returning true promises that filePathCallback will be answered, which the screen does
        // through the wrapped callback.
        return true;
    }
}
