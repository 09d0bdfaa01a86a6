/*
 * Base activity that gives screens a shared progress dialog, a reused toast, a rapid-click check
 * and a container for RxJava subscriptions. Resume and pause are reported to the Umeng analytics
 * agent and to AppLifecycleHelper. The resume notice is skipped when
 * TabActionActivity.showAccountDialog returns true. Subscriptions added through addDisposable are
 * disposed in onDestroy, and the toast is cancelled on pause.
 */
package com.quavivio.app.newbusiness.ui.base;

import android.app.ProgressDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.widget.Toast;

import com.quavivio.app.all.R;
import com.quavivio.app.all.activity.TabActionActivity;
import com.quavivio.app.newbusiness.view.MessageView;
import com.quavivio.app.util.AppLifecycleHelper;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public class BaseActivityY extends AppCompatActivity implements MessageView{
    private static final long CLICK_INTERVAL_MS = 1000;
    protected CompositeDisposable disposables;
    /**
     * Created lazily on the UI thread and reused for later messages; volatile because showProgress
     * and dismissProgress may be called from any thread while their lambdas use it on the UI
     * thread.
     */
    protected volatile ProgressDialog progressDialog;
    private Toast toast;
    private long lastClickTime = 0;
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
        cancelToast();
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
        // Any exception from disposal is swallowed so that super.onDestroy still runs.
        try {
            disposeAll();
        }catch(Exception e){

        }
        super.onDestroy();
    }
    protected void addDisposable(Disposable disposable){
        if(disposables==null){
            disposables=new CompositeDisposable();
        }
        disposables.add(disposable);
    }
    /**
     * clear disposes each subscription but leaves the container usable, so addDisposable can still
     * add to it afterwards.
     */
    protected void disposeAll(){
        if(disposables!=null&&disposables.size()>0){
            disposables.clear();
        }
    }

    /**
     * Records the time of every call, rapid or not. For example, a tap at 5000 ms followed by one
     * at 5600 ms gives a gap of 600, under 1000, so the result is true. The first call returns
     * false because lastClickTime starts at 0.
     */
    protected boolean isRapidClick(){
        long nowTime = Calendar.getInstance().getTimeInMillis();
        long gap = nowTime - lastClickTime;
        boolean result = gap< CLICK_INTERVAL_MS;
        lastClickTime=nowTime;
        return result;
    }





    public void showLoading() {
        showProgress(getString(R.string.sys_loading));
    }
    /**
     * Posts the work to the UI thread, so it returns before the dialog appears; if the dialog is
     * already showing, only its message is replaced.
     */
    public synchronized void showProgress(final CharSequence message) {

        runOnUiThread(() -> {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(BaseActivityY.this);
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(false);//不能点用屏幕以外的地方取消
            }
            progressDialog.setMessage(message);
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        });
    }

    public synchronized void dismissProgress() {
        runOnUiThread(() -> {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        });
    }

    @Override
    public void hideLoading() {
        dismissProgress();
    }

    @Override
    public void showMessageOrLoading(String message) {
        if (TextUtils.isEmpty(message)) {
            showLoading();
        }else {
            showProgress(message);
        }
    }

    @Override
    public void showMessage(String message) {
        showToast(message);
    }

    /**
     * Null or empty messages are ignored; one Toast is kept and given new text with setText, so
     * later messages reuse it.
     */
    public void showToast(String message) {
        if (!TextUtils.isEmpty(message)) {
            if (toast == null) {
                toast = Toast.makeText(BaseActivityY.this, message, Toast.LENGTH_SHORT);
            } else {
                toast.setText(message);
            }
            toast.show();
        }
    }

    private void cancelToast() {
        if (toast != null) {
            toast.cancel();
        }
    }
}
