/*
 * pay(QuavivioPayRsp) is the one path: the other two entry points unwrap the WeChat parameters
 * from a recharge or renewal answer and delegate. It checks the channel, the parameters and the
 * WeChat app in turn, copies the prepared fields into a PayReq and sends it; every failure toasts
 * on the given activity and returns false.
 */
package com.quavivio.app.pay;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import com.quavivio.app.all.R;
import com.quavivio.app.newbusiness.model.response.RespPlatOrder;
import com.quavivio.app.newbusiness.model.response.RespRecharge;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Pays an order the server prepared, through a pay channel (1: WeChat pay). WeChat answers the
 * app later (its WXPayEntryActivity); until then, and when WeChat cannot be reached, the order
 * stays unpaid.
 */
public class PayTask {
    public static final int CHANNEL_WECHAT = 1;

    private final Activity activity;
    private final int channel;

    public PayTask(Activity activity, int channel) {
        this.activity = activity;
        this.channel = channel;
    }

    /** Hands the order to the channel; false (with a message) when it could not be handed over. */
    public boolean pay(QuavivioPayRsp rsp) {
        if (channel != CHANNEL_WECHAT) {
            return fail(R.string.pay_channel_unsupported);
        }
        // Only appid and prepayid are checked; the other fields pass through even when empty.
        if (rsp == null || TextUtils.isEmpty(rsp.getAppid()) || TextUtils.isEmpty(rsp.getPrepayid())) {
            return fail(R.string.pay_params_error);
        }
        IWXAPI api = WXAPIFactory.createWXAPI(activity, rsp.getAppid());
        if (!api.isWXAppInstalled()) {
            return fail(R.string.pay_wechat_not_installed);
        }
        // The app id comes from the order itself, so it follows whatever the server prepared.
        api.registerApp(rsp.getAppid());
        PayReq req = new PayReq();
        req.appId = rsp.getAppid();
        req.partnerId = rsp.getPartnerid();
        req.prepayId = rsp.getPrepayid();
        req.packageValue = rsp.getPackageValue();
        req.nonceStr = rsp.getNoncestr();
        req.timeStamp = rsp.getTimestamp();
        req.sign = rsp.getSign();
        // True only means WeChat took the request, not that the order is paid.
        return api.sendReq(req) || fail(R.string.pay_wechat_not_installed);
    }

    /** Pays a wallet recharge order. */
    public boolean pay(RespRecharge resp) {
        // Requires resp.getData() to be non-null; a null wechat_rsp reaches pay and fails there
        // with the parameter message.
        return pay(resp.getData().getWechat_rsp());
    }

    /** Pays a platform renewal order. */
    public boolean start(RespPlatOrder order) {
        // Same requirement on data; wx_pay is the renewal answer's name for the payment object.
        return pay(order.getData().getWx_pay());
    }

    private boolean fail(int message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        return false;
    }
}
