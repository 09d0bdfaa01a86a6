package com.quavivio.app.all.ui.base;

import android.app.ProgressDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.quavivio.app.all.R;
import com.quavivio.app.all.activity.TabActionActivity;
import com.quavivio.app.all.ui.wallet.WalletDialog;
import com.quavivio.app.util.AppLifecycleHelper;
import com.umeng.analytics.MobclickAgent;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * The newer screens' base: analytics and foreground state like the other bases, a progress dialog
 * with a message, and the Rx requests of the screen, disposed with it.
 */
public class BaseActivity extends AppCompatActivity {
    private final CompositeDisposable requests = new CompositeDisposable();
    protected ProgressDialog progressDialog;
    /** The payment dialog last opened by showWalletDialog. */
    protected WalletDialog mWalletDialog;

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        if (!TabActionActivity.showAccountDialog()) {
            AppLifecycleHelper.onActivityResumed(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        TabActionActivity.dismissAccountDialog();
        AppLifecycleHelper.onActivityStopped(this);
    }

    @Override
    protected void onDestroy() {
        requests.clear();
        if (mWalletDialog != null && mWalletDialog.isShowing()) {
            mWalletDialog.dismiss();
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    /** Shows the progress dialog with the message (replacing the message when it already shows). */
    public void showLoading(String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCanceledOnTouchOutside(false);
        }
        progressDialog.setMessage(message);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /** A request of this screen: disposed when the screen goes. */
    protected void subscribeRx(Disposable request) {
        requests.add(request);
    }

    /** The progress dialog with "please wait". */
    public void showProgressDialog() {
        showLoading(getString(R.string.please_wait));
    }

    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /** Asks how to pay amount fen: by WeChat, or from the wallet with its password. */
    public void showWalletDialog(long amount, WalletDialog.OnPayListener listener) {
        mWalletDialog = new WalletDialog(this, amount, listener);
        mWalletDialog.show();
    }

    /** An RxJava 1 request of this screen: unsubscribed when the screen goes. */
    protected void subscribeRx(final rx.Subscription request) {
        requests.add(io.reactivex.disposables.Disposables.fromAction(new io.reactivex.functions.Action() {
            @Override
            public void run() {
                request.unsubscribe();
            }
        }));
    }

    /** A dialog with the title and message; its button closes it and then runs onOk. */
    public void showTipDlg(String title, String message, final android.view.View.OnClickListener onOk) {
        new android.app.AlertDialog.Builder(this).setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        if (onOk != null) {
                            onOk.onClick(null);
                        }
                    }
                }).show();
    }
}
