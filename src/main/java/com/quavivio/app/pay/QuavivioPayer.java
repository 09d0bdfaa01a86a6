/*
 * Runs the two ways of paying. The WeChat path passes the signed request straight to PayTask. The
 * wallet path sends a request through ApiClient, then RxSchedulers' scheduling, then RxSchedulers'
 * response handling. Every outcome ends in a long toast on the screen given to the constructor.
 * The wallet result also reads PayManager's shared singleton, so the order source must be set
 * there before payByWallet runs.
 */
package com.quavivio.app.pay;

import android.app.Activity;
import android.widget.Toast;

import com.quavivio.app.all.AppSession;
import com.quavivio.app.all.R;
import com.quavivio.app.newbusiness.data.ApiClient;
import com.quavivio.app.newbusiness.data.ApiSubscriber;
import com.quavivio.app.newbusiness.data.ExceptionHandle;
import com.quavivio.app.newbusiness.data.RxSchedulers;
import com.quavivio.app.newbusiness.model.event.RefreshPlatDevsEvent;
import com.quavivio.app.newbusiness.model.response.RespWalletPay;

import org.greenrobot.eventbus.EventBus;

/**
 * Pays the order PayManager holds, by WeChat (type 1) or from the wallet (type 3), and tells the
 * user how it ended. WeChat pay goes to the WeChat app (PayTask); the wallet asks the server,
 * which says whether the order is paid. A paid renewal has the device lists reload.
 */
public class QuavivioPayer {
    /** The server's answer to a wrong payment password. */
    public static final int ERROR_PAY_CODE = 10003;

    private final Activity activity;

    /** type: the way the screen pays (1 WeChat, 3 wallet), which is also the method it calls. */
    public QuavivioPayer(Activity activity, int type) {
        this.activity = activity;
    }

    /** Hands the signed payment request to the WeChat app; without it the order stays unpaid. */
    public void payByWechat(QuavivioPayRsp wx) {
        new PayTask(activity, PayTask.CHANNEL_WECHAT).pay(wx);
    }

    /** Pays the order from the wallet of the user (phone), proven by the payment password. */
    public void payByWallet(Activity activity, final long orderId, String phone, String password, long amount) {
        // The session token from AppSession authorises the wallet debit. The subscriber receives
        // either onNext with the decoded body or onFailure with an
        // ExceptionHandle.ResponeThrowable, never both.
        ApiClient.getInstance().payByWallet(AppSession.getInstance().getToken(), orderId, phone, password, amount)
                .compose(RxSchedulers.<RespWalletPay>applySchedulers())
                .compose(RxSchedulers.<RespWalletPay>handleResponse())
                .subscribeWith(new ApiSubscriber<RespWalletPay>() {
                    @Override
                    public void onNext(RespWalletPay resp) {
                        // Only the server's paid flag decides success. An answer that arrives but
                        // reports the order unpaid gets its own message and posts no event.
                        if (resp.getData().isPaid()) {
                            toast(activity.getString(R.string.pay_success));
                            // Only an order that PayManager marks as coming from the
                            // platform-device recharge posts RefreshPlatDevsEvent. Every other
                            // paid order ends with the toast alone.
                            if (PayManager.getInstance().getOrderFrom() == IQuavivioPay.ORDER_FROM.FROM_RECHARGE_PLATFORM_DEVICES) {
                                EventBus.getDefault().post(new RefreshPlatDevsEvent());
                            }
                        } else {
                            toast(activity.getString(R.string.pay_wallet_unpaid));
                        }
                    }

                    @Override
                    public void onFailure(ExceptionHandle.ResponeThrowable e) {
                        // Code 10003 is shown as the app's own wrong-password text. Any other
                        // failure shows the message that comes with the error, whether it came
                        // from the server or the network.
                        toast(e.getErrCode() == ERROR_PAY_CODE ? activity.getString(R.string.pay_code_error)
                                : e.getErrCodeMessage());
                    }
                });
    }

    private void toast(String message) {
        // Uses the field set in the constructor, not the Activity parameter of payByWallet, so the
        // toast belongs to the screen that built this payer.
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }
}
