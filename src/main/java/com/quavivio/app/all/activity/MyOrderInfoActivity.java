/*
 * Shows one order and can start its payment. The order is loaded through `ActivityService` with a
 * ticket. A pay reply is handed to `PayTask`, and the `paying` flag makes `onResume` load the
 * order again once the screen comes back. `infoRequest` and `payRequest` match replies from the
 * shared service to this screen's two kinds of request. The callback is added in `onCreate` and
 * removed in `onDestroy`.
 */
package com.quavivio.app.all.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.quavivio.app.all.R;
import com.quavivio.app.all.bean.MyActivity;
import com.quavivio.app.all.service.ActivityService;
import com.quavivio.app.framework.app.Result;
import com.quavivio.app.pay.PayTask;
import com.quavivio.app.pay.QuavivioPayRsp;
import com.quavivio.app.util.DateTimeUtils;
import com.quavivio.app.util.StringUtils;

/**
 * The user's sign-up for an event and its order (extras "activityId", "order_id"). Opened to pay
 * ("order_detail_or_pay" 1) it offers WeChat pay while the order is unpaid; opened for the detail
 * (0) it only shows it. After a payment attempt the order is read again from the server.
 */
public class MyOrderInfoActivity extends ExActivity implements View.OnClickListener, ActivityService.RequestCallback {
    private int activityId;
    private int mode;
    private long orderId;
    private String ticket;
    private ActivityService activityService;
    /**
     * Ids of the latest info and pay requests; -1 before any is sent, so no reply matches then.
     */
    private int infoRequest = -1;
    private int payRequest = -1;
    /**
     * True once `PayTask` has started a payment, so the next `onResume` loads the order once.
     */
    private boolean paying;
    private TextView payButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityId = getIntent().getIntExtra("activityId", 0);
        mode = getIntent().getIntExtra("order_detail_or_pay", 0);
        orderId = getIntent().getLongExtra("order_id", 0);
        setContentView(R.layout.activity_my_order_info);
        findViewById(R.id.actionbar_left).setOnClickListener(this);
        ((TextView) findViewById(R.id.actionbar_title)).setText(mode == 1 ? R.string.order_pay : R.string.order_detail);
        payButton = (TextView) findViewById(R.id.btn_pay);
        payButton.setOnClickListener(this);
        activityService = ActivityService.getInstance(this);
        activityService.addCallback(this);
        // When no ticket comes back the screen closes without loading. The callback is already
        // added and is removed in `onDestroy`.
        ticket = getTicket(true, true);
        if (ticket == null) {
            finish();
            return;
        }
        load();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (paying) {
            // Cleared before loading, so each payment leads to exactly one reload.
            paying = false;
            load();
        }
    }

    @Override
    protected void onDestroy() {
        activityService.removeCallback(this);
        super.onDestroy();
    }

    private void load() {
        infoRequest = activityService.requestOrderInfo(hashCode(), ticket, activityId, orderId);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.actionbar_left) {
            finish();
        } else if (v.getId() == R.id.btn_pay) {
            // Disabled until the pay reply arrives, so a second request for the same order cannot
            // be sent meanwhile.
            payButton.setEnabled(false);
            payRequest = activityService.requestActPay(hashCode(), ticket, orderId, PayTask.CHANNEL_WECHAT);
        }
    }

    @Override
    public void callback(int id, Result result) {
        if (id == infoRequest) {
            // A success whose result is not a `MyActivity` is handled like a failure.
            if (result.success && result.mResult instanceof MyActivity) {
                show((MyActivity) result.mResult);
            } else {
                // Status code -10 shows the network-error text instead of the server's message.
                toast(result.statusCode == -10 ? getString(R.string.network_error) : result.msg);
            }
        } else if (id == payRequest) {
            payButton.setEnabled(true);
            if (result.success && result.mResult instanceof QuavivioPayRsp) {
                // Set before paying, so the flag is set whether or not `pay` starts a payment.
                MyActivityActivity.shouldRefreshOnResume = true;
                paying = new PayTask(this, PayTask.CHANNEL_WECHAT).pay((QuavivioPayRsp) result.mResult);
                // When `pay` returns false, no reload will come from `onResume`, so the order is
                // read again at once.
                if (!paying) {
                    load();
                }
            } else {
                toast(result.statusCode == -10 ? getString(R.string.network_error)
                        : getString(R.string.pay_failed, result.msg));
            }
        }
    }

    private void show(MyActivity order) {
        MyActivity.Pay pay = order.getPay();
        text(R.id.order_title, order.getTitle());
        text(R.id.order_time, DateTimeUtils.formatTimeRange(this, order.getBegtime(), order.getEndtime(), true));
        text(R.id.order_location, order.getLocation());
        text(R.id.order_applicant, order.getName() + "  " + order.getPhone());
        text(R.id.order_people, getString(R.string.order_people_count, order.getPeople()));
        text(R.id.order_number, String.valueOf(pay.getOrder_id()));
        // The stored create time is multiplied by 1000 before it is formatted as yyyy.MM.dd HH:mm.
        text(R.id.order_create_time, DateTimeUtils.formatTime(1000L * pay.getPay_order_create_time(), "yyyy.MM.dd HH:mm"));
        // Counts as offline only when a price object exists and its type is 0.
        boolean offline = order.getPrice() != null && order.getPrice().getType() == 0;
        // A positive fee is shown as a price with 2 decimals. Otherwise the text is the
        // offline-payment string when the price type is 0, else the free string.
        text(R.id.order_fee, pay.getTotal_fee() > 0 ? StringUtils.formatPrice(this, pay.getTotal_fee(), 2)
                : getString(offline ? R.string.pay_offline : R.string.free));
        // `general_status` indexes this array: 0 not paid, 1 ongoing, 2 finished, 3 cancelled.
        int[] status = {R.string.activity_not_paid, R.string.activity_on_going, R.string.activity_finished,
                R.string.activity_cancelled};
        int general = order.getGeneral_status();
        // A status outside 0 to 3 shows an empty text instead of failing on the array.
        text(R.id.order_status, general >= 0 && general < status.length ? getString(status[general]) : "");
        // The pay button shows only in pay mode, for an unpaid order with an order id above 0 and
        // a fee above 0. E.g. mode 1, status 0 and fee 0 hides it.
        boolean payable = mode == 1 && general == 0 && pay.getOrder_id() > 0 && pay.getTotal_fee() > 0;
        payButton.setVisibility(payable ? View.VISIBLE : View.GONE);
        // The label is set even when the button is hidden.
        payButton.setText(getString(R.string.pay_wechat_amount, StringUtils.formatPrice(this, pay.getTotal_fee(), 2)));
    }

    private void text(int id, String text) {
        ((TextView) findViewById(id)).setText(text);
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
