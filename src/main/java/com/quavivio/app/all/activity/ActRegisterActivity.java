/*
 * Reads the event from the intent and closes at once when there is none; otherwise it validates
 * the form and asks ActivityService to register. Each reply is matched to this screen's request by
 * its id. A successful reply marks the event detail and my-events screens for refresh. When the
 * reply carries an order with a positive id and fee, that order is opened before this screen
 * closes. addExtraFields and readExtraFields are hooks a subclass can fill to send more fields;
 * here they add nothing.
 */
package com.quavivio.app.all.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quavivio.app.all.R;
import com.quavivio.app.all.bean.ActPrice;
import com.quavivio.app.all.bean.CommunityActDetail;
import com.quavivio.app.all.bean.MyActivity;
import com.quavivio.app.all.service.ActivityService;
import com.quavivio.app.all.widget.LoadingView;
import com.quavivio.app.framework.app.Result;
import com.quavivio.app.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Signs the user up for an event (extra "act_detailinfo", the CommunityActDetail): name, phone and
 * how many people. A sign-up that makes an order to pay goes on to that order.
 */
public class ActRegisterActivity extends ExActivity implements View.OnClickListener, ActivityService.RequestCallback {
    protected CommunityActDetail detail;
    private ActivityService activityService;
    /**
     * Id of the request in flight, -1 when there is none; replies with any other id come from
     * other users of the shared service and are ignored.
     */
    private int requestId = -1;
    private EditText nameEdit;
    private EditText phoneEdit;
    private EditText peopleEdit;
    private LoadingView loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        detail = (CommunityActDetail) getIntent().getSerializableExtra("act_detailinfo");
        if (detail == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_act_register);
        findViewById(R.id.actionbar_left).setOnClickListener(this);
        ((TextView) findViewById(R.id.actionbar_title)).setText(R.string.act_register);
        ((TextView) findViewById(R.id.act_title)).setText(detail.getTitle());
        ((TextView) findViewById(R.id.act_price)).setText(priceText(detail.getPrice()));
        nameEdit = (EditText) findViewById(R.id.et_name);
        phoneEdit = (EditText) findViewById(R.id.et_phone);
        peopleEdit = (EditText) findViewById(R.id.et_people);
        addExtraFields((LinearLayout) findViewById(R.id.layout_extra_fields));
        findViewById(R.id.btn_submit).setOnClickListener(this);
        loadingView = new LoadingView(this, 4);
        activityService = ActivityService.getInstance(this);
        // Registered as a callback here and removed in onDestroy, so replies stop reaching a
        // closed screen.
        activityService.addCallback(this);
    }

    @Override
    protected void onDestroy() {
        if (activityService != null) {
            activityService.removeCallback(this);
        }
        if (loadingView != null && loadingView.isShowing()) {
            loadingView.dismiss();
        }
        super.onDestroy();
    }

    /** Puts the fields the event asks for beyond name, phone and people (here: none). */
    protected void addExtraFields(LinearLayout container) {
    }

    /** The extra fields' values by name, or null (with a message) when one is missing. */
    protected Map<String, String> readExtraFields() {
        // An empty map means there are no extra fields; returning null instead would stop submit
        // before any request is made.
        return new HashMap<String, String>();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.actionbar_left) {
            finish();
        } else if (v.getId() == R.id.btn_submit) {
            submit();
        }
    }

    private void submit() {
        String name = nameEdit.getText().toString().trim();
        String phone = phoneEdit.getText().toString().trim();
        int people;
        try {
            // Anything that is not a whole number, including empty text, becomes 0 and is then
            // rejected below as fewer than one person.
            people = Integer.parseInt(peopleEdit.getText().toString().trim());
        } catch (NumberFormatException e) {
            people = 0;
        }
        if (name.isEmpty()) {
            toast(getString(R.string.register_name_empty));
            return;
        }
        // Requires exactly eleven digits starting with 1: "13800000000" passes and
        // "+8613800000000" fails.
        if (!phone.matches("1\\d{10}")) {
            toast(getString(R.string.register_phone_error));
            return;
        }
        if (people < 1) {
            toast(getString(R.string.register_people_error));
            return;
        }
        Map<String, String> extra = readExtraFields();
        if (extra == null) {
            return;
        }
        String ticket = getTicket(true, true);
        // A null ticket means nothing can be sent, so the form stays as it is.
        if (ticket == null) {
            return;
        }
        loadingView.show();
        // The returned id is kept so that callback can recognise the reply to this request.
        requestId = activityService.registerActivity(hashCode(), ticket, detail.getId(), name, phone, people, extra);
    }

    @Override
    public void callback(int id, Result result) {
        if (id != requestId) {
            return;
        }
        // Cleared before the reply is handled, so a second delivery with the same id is ignored.
        requestId = -1;
        loadingView.dismiss();
        if (result.statusCode == -10) {
            toast(getString(R.string.network_error));
        } else if (result.success && result.mResult instanceof MyActivity) {
            toast(getString(R.string.register_success));
            CommActDetailActivity.needsRefresh = true;
            MyActivityActivity.shouldRefreshOnResume = true;
            MyActivity.Pay order = ((MyActivity) result.mResult).getPay();
            // Only an order with both a positive id and a positive total opens the order screen; a
            // sign-up with a fee of 0 just closes.
            if (order.getOrder_id() > 0 && order.getTotal_fee() > 0) {
                Intent intent = new Intent(this, MyOrderInfoActivity.class);
                intent.putExtra("activityId", detail.getId());
                intent.putExtra("order_detail_or_pay", 1);
                intent.putExtra("order_id", order.getOrder_id());
                startActivity(intent);
            }
            // The form closes in both cases, so going back from the order does not return to it.
            finish();
        } else {
            // Any other failure, including a success without a MyActivity result, shows the
            // server's message inside the failure text.
            toast(getString(R.string.register_failed, result.msg));
        }
    }

    protected void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private String priceText(ActPrice price) {
        // A null price, type 3, and type 1 with a zero or negative fixed price all read as free;
        // type 0 is paid offline and type 1 is a price per person.
        if (price == null || price.getType() == 3 || (price.getType() == 1 && price.getFixed_price() <= 0)) {
            return getString(R.string.free);
        }
        if (price.getType() == 0) {
            return getString(R.string.pay_offline);
        }
        if (price.getType() == 1) {
            return getString(R.string.price_per_person, StringUtils.formatPrice(this, price.getFixed_price(), 2));
        }
        // Every other type lists its price rules as name and price pairs separated by two spaces,
        // e.g. rules A and B give "A <price>  B <price>"; no rules give empty text.
        StringBuilder rules = new StringBuilder();
        if (price.getPrice_rule() != null) {
            for (ActPrice.Rule rule : price.getPrice_rule()) {
                rules.append(rules.length() > 0 ? "  " : "").append(rule.getName()).append(' ')
                        .append(StringUtils.formatPrice(this, rule.getPrice(), 2));
            }
        }
        return rules.toString();
    }
}
