/*
 * Shows the detail page for one community activity, whose id comes from the "activityId" intent
 * extra. It loads the activity through ActApiClient and feeds it to CommActDetailAdapter for the
 * list. A bottom bar shows either a sign button with the price or, before the activity opens, a
 * pre-sign bar with a live countdown. The loaded CommunityActDetail is kept in actDetail and read
 * by the click handlers, sharing and the countdown handler. The static needRefresh flag and the
 * handler's self-scheduled ticks decide when loadDetail runs again.
 */
package com.quavivio.app.all.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.R;
import com.quavivio.app.all.data.ActApiClient;
import com.quavivio.app.all.data.RxSchedulers;
import com.quavivio.app.all.AppSession;
import com.quavivio.app.all.manager.LoginManager;
import com.quavivio.app.all.model.bean.ActPrice;
import com.quavivio.app.all.model.bean.CommunityActDetail;
import com.quavivio.app.all.model.bean.CommunityShare;
import com.quavivio.app.all.share.UmengShareUtils;
import com.quavivio.app.all.ui.base.BaseActivity;
import com.quavivio.app.all.ui.login.LoginActivity;
import com.quavivio.app.all.util.DefaultShareBitmap;
import com.quavivio.app.all.util.ListEmptyHelper;
import com.quavivio.app.all.util.PriceFormatter;
import com.quavivio.app.all.util.ShareImageHolder;
import com.quavivio.app.all.widget.MyActionbar;
import com.quavivio.app.framework.util.AccountUtil;
import com.quavivio.app.framework.util.PrefsUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * 活动详情
 *
 */

public class CommActDetailActivity extends BaseActivity implements
        View.OnClickListener {
    /**
     * Static, so it is shared by every instance; onClick sets it before opening
     * MyActivityActivity, and onResume reloads once and clears it. onDestroy also clears it.
     */
    public static boolean needRefresh = false;

    /**
     * Only one of these two bottom bars is visible at a time; the countdown handler stops ticking
     * as soon as normalSignLayout is visible.
     */
    private LinearLayout normalSignLayout;
    private LinearLayout preSignLayout;
    private TextView rmbText;
    private TextView peopleCountText;
    private TextView deadlineText;
    /**
     * Countdown digits, rewritten by the handler on each one-second tick.
     */
    TextView dayText;
    TextView hourText;
    TextView minuteText;
    TextView secondText;
    /**
     * Pre-sign button; bindDetail hides it when the user has already pre-applied.
     */
    private TextView preOrSignText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no extra, activityId stays 0 and that id is requested.
        if(getIntent()!=null){
            Intent intent = getIntent();
            activityId=intent.getIntExtra("activityId", 0);
        }

        // rootView is kept because every CommActDetailAdapter is constructed with it.
        rootView = LayoutInflater.from(this).inflate(R.layout.activity_comm_act_detail, null);
        setContentView(rootView);

        // initViews and the ShareImageHolder must exist before loadDetail, because bindDetail
        // writes into those views and calls shareHelper.getBitmap().
        initViews();
        shareHelper = new ShareImageHolder();

        loadDetail();
    }

    @Override
    protected void onDestroy() {
        // Releases adapter and share image resources; any exception is printed so the rest of
        // teardown still runs.
        try {
            if (adapter != null) {
                adapter.release();
            }
            if (shareHelper != null ) {
                shareHelper.release();
                shareHelper = null;
            }

        } catch (Exception e) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }
        // Resets the static flag so a later instance does not start with a stale reload request.
        needRefresh=false;
        // Drops queued countdown ticks; otherwise delayed messages would keep updating views and
        // calling loadDetail after destroy.
        if(handler!=null){
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    public void finish() {
        // When the boot preference flag is set, closing this page first opens LoginActivity if the
        // user is logged out, or the main screen otherwise.
        if (PrefsUtil.getBoolean("IS_STARTED_FROM_BOOT", false)) {
            if (!AccountUtil.isLogin()) {
                startActivity(new Intent(this, LoginActivity.class));
            } else {
                LoginManager.getInstance(this).launchMain(this, null);
            }
        }
        super.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        listView.setHeaderDividersEnabled(false);
        listView.setFooterDividersEnabled(false);

        // Reload only once per request, then clear the flag.
        if (needRefresh) {
            loadDetail();
            needRefresh = false;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only has an effect on devices whose manufacturer name contains "vivo".
        refreshVivoAdapter();
    }

    /**
     * Builds a fresh adapter from the current detail and attaches it, only when a manufacturer
     * name is present, contains "vivo" in any case, and both an adapter and a loaded detail exist.
     */
    private void refreshVivoAdapter() {
        String deviceManufacturer = Build.MANUFACTURER;
        if (TextUtils.isEmpty(deviceManufacturer)) {
            return;
        }
        if (deviceManufacturer.toLowerCase().contains("vivo")) {
            if (adapter != null && actDetail != null) {
                adapter = new CommActDetailAdapter(this, actDetail, rootView);
                listView.setAdapter(adapter);
            }

        }
    }

    private void initViews() {
        MyActionbar actionbar = (MyActionbar) findViewById(R.id.myActionbar);
        // Action bar with back, the detail title and a share icon on the right that calls
        // shareActivity.
        actionbar.initActionbar(true, R.string.activity_detail, 0, R.drawable.actionbar_share);
        actionbar.setRightImageClickListener(v -> shareActivity());

        listView = (ListView) findViewById(R.id.listInnerscrollview);
        signText = (TextView) findViewById(R.id.textViewSign);
        signText.setOnClickListener(this);
        costText = (TextView) findViewById(R.id.textViewCostAll);

        // Starts with a null detail so the list exists before loading finishes; updateAdapter
        // fills it in later.
        adapter = new CommActDetailAdapter(this, null, rootView);
        listView.setAdapter(adapter);

        emptyStateHelper = new ListEmptyHelper(this, listView);

        normalSignLayout = (LinearLayout) findViewById(R.id.layoutBottomNormalSign);
        preSignLayout = (LinearLayout) findViewById(R.id.layoutBottomPreSign);
        rmbText = (TextView) findViewById(R.id.textViewRMB);
        peopleCountText = (TextView) findViewById(R.id.textViewPeopleCount);
        deadlineText = (TextView) findViewById(R.id.textViewDeadline);
        dayText = (TextView) findViewById(R.id.textViewTimeDay);
        hourText = (TextView) findViewById(R.id.textViewTimeHour);
        minuteText = (TextView) findViewById(R.id.textViewTimeMin);
        secondText = (TextView) findViewById(R.id.textViewTimeSec);
        preOrSignText = (TextView) findViewById(R.id.textViewPreOrSign);

        preOrSignText.setOnClickListener(v -> startRegister());
    }

    /**
     * Opens ActRegister2Activity with sign_type 3 and the whole detail; does nothing until a
     * detail has loaded.
     */
    private void startRegister() {
        if (actDetail != null) {
            Intent intent = new Intent(CommActDetailActivity.this, ActRegister2Activity.class);
            intent.putExtra("sign_type", 3);
            intent.putExtra("act_detailinfo", actDetail);
            startActivity(intent);
        }
    }

    /**
     * Sends an applyActivity request with type 1, this activity's id, -1L and an empty map, with
     * the loading dialog shown first; actDetail must be non-null, which onClick checks before
     * calling.
     */
    private void signUpPreApply() {

        showLoading(getString(R.string.please_wait));
        subscribeRx(ActApiClient.getInstance().applyActivity(AppSession.getInstance().getDomain(), 1, actDetail.getId(), -1L,
                new HashMap<>())
                .a(RxSchedulers.ioToMain()).a(RxSchedulers.handleResult())
                .e(new PreApplySubscriber(this, this)));
    }

    /**
     * Opens MyOrderInfoActivity for the order; a fixed-price (type 1) activity with a price above
     * 0 gets order_detail_or_pay 1 plus order_from_signed, every other case gets 0.
     */
    private void openOrderInfo(long orderId) {
        if (actDetail != null) {
            ActPrice price = actDetail.getPrice();
            if (price != null && price.getType() == 1
                    && price.getFixed_price() > 0) {
                Intent intent = new Intent(CommActDetailActivity.this, MyOrderInfoActivity.class);
                intent.putExtra("activityId",actDetail.getId());
                intent.putExtra("order_detail_or_pay", 1);
                intent.putExtra("order_id", orderId);
                intent.putExtra("order_from_signed", true);
                startActivity(intent);
            } else {
                Intent intent = new Intent(CommActDetailActivity.this, MyOrderInfoActivity.class);
                intent.putExtra("activityId",actDetail.getId());
                intent.putExtra("order_detail_or_pay", 0);
                intent.putExtra("order_id", orderId);
                startActivity(intent);
            }
        }
    }

    /**
     * Requests the detail with the session domain, the token ticket and activityId; runs from
     * onCreate, onResume, retry, onActivityResult and the countdown when it reaches zero.
     */
    final void loadDetail() {
        showLoading(getString(R.string.please_wait));
        subscribeRx(ActApiClient.getInstance().getActivityDetail(AppSession.getInstance().getDomain(), AllOnlineApp.sToken.ticket,
                activityId)
                .a(RxSchedulers.ioToMain()).a(RxSchedulers.handleResult())
                .e(new ActDetailSubscriber(this)));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.textViewSign: {
                if (!AccountUtil.isLogin()) {
                    AccountUtil.gotoLogin(this);
                    return;
                }
                if (actDetail != null) {
                    if (actDetail.getSigned() == 1) {
                        needRefresh = true;
                        startActivity(new Intent(CommActDetailActivity.this,
                                MyActivityActivity.class));
                    } else if (actDetail.getPreapply() == 1) {
                        signUpPreApply();
                    } else if (actDetail.getStatus() == 3) {
                        Intent intent;
                        // A non-empty display list selects ActRegister2Activity; null or empty
                        // selects ActRegisterActivity.
                        if(actDetail.getDisplay() != null && actDetail.getDisplay().size() >0) {
                            intent = new Intent(CommActDetailActivity.this, ActRegister2Activity.class);
                        } else {
                            intent = new Intent(CommActDetailActivity.this, ActRegisterActivity.class);
                        }
                        intent.putExtra("act_detailinfo", actDetail);
                        startActivity(intent);
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Only request code 10 reloads, and it does so whatever the result code is.
            case refreshRequestCode:
                loadDetail();
                break;
            default:
                break;
        }
    }

    /**
     * Shows an empty-state view over listView with retryClickListener when the detail comes back
     * null.
     */
    ListEmptyHelper emptyStateHelper;

    // 点击重试刷新页面
    View.OnClickListener retryClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            loadDetail();
        }
    };

    // 加载成功与否
    private void bindDetail(CommunityActDetail resp) {
        // A null detail shows the empty state with retry; otherwise the view is rebuilt from this
        // detail.
        actDetail = resp;
        if (actDetail == null) {
            emptyStateHelper.showEmpty(R.drawable.hint_noconetent,
                    R.string.hint_no_content, retryClickListener);
        } else {
            emptyStateHelper.hideEmpty();

            // The share image is loaded only while no bitmap is held, so repeated reloads do not
            // fetch it again.
            if (resp.getShare() != null && shareHelper.getBitmap() == null) {
                shareHelper.loadShareImage(this, resp.getShare());
            }

            updateAdapter(resp);
            boolean showBottomNormal=true;
            // These defaults remain for a status not handled below, giving the grey error label.
            int stringRes = R.string.register_error;
            int colorRes = R.color.register_gray;
            boolean isSigned = resp.getSigned() == 1;
            // Status 0 or 4 wins even over signed, so a finished activity never offers editing;
            // signed is checked before 2, 1 and 3.
            if (resp.getStatus() == 0
                    || resp.getStatus() == 4) {
                stringRes = R.string.register_finished;
                colorRes = R.color.register_gray;
            } else if (isSigned) {
                stringRes = R.string.registered_edit;
                colorRes = R.color.register_blue;
            } else if (resp.getStatus() == 2) {
                stringRes = R.string.register_full;
                colorRes = R.color.register_gray;
            } else if (resp.getStatus() == 1) {
                stringRes = R.string.register_stop;
                colorRes = R.color.register_gray;
            } else if (resp.getStatus() == 3) {
                stringRes = R.string.register_now;
                colorRes = R.color.register_blue;
            } else if (resp.getStatus() == 5) {
                // Status 5 is pre-sign; getOpentime is compared in seconds, so the clock is
                // divided by 1000.
                showBottomNormal = false;
                long startTime = resp.getOpentime();
                long currentTime = System.currentTimeMillis() / 1000;
                // Seconds left until opening, e.g. opentime 90061 s ahead of now gives ele 90061.
                long ele = startTime - currentTime;
                if (ele > 0) {
                    if (resp.getPreapply() == 1) {
                        preOrSignText.setVisibility(View.GONE);
                    } else {
                        preOrSignText.setVisibility(View.VISIBLE);
                    }
                    normalSignLayout.setVisibility(View.GONE);
                    preSignLayout.setVisibility(View.VISIBLE);
                    peopleCountText.setText(getString(R.string.pre_sign_people, resp.getPreapplynum()));
                    deadlineText.setText(formatStartTime(resp.getOpentime()));
                    // Starts the countdown at once; the handler then schedules itself every
                    // second.
                    handler.sendEmptyMessage(0);
                } else {
                    showBottomNormal = true;
                    stringRes = R.string.register_now;
                    colorRes = R.color.register_blue;
                    // Opening time has passed, so the detail is rewritten to status 3 and onClick
                    // will allow registration.
                    resp.setStatus(3);
                }
            }
            if(showBottomNormal){
                normalSignLayout.setVisibility(View.VISIBLE);
                preSignLayout.setVisibility(View.GONE);

                signText.setBackgroundColor(getResources().getColor(
                        colorRes));
                // Padding values are raw pixels.
                signText.setPadding(15, 5, 15, 5);
                signText.setText(stringRes);
            }
            // Type 1 with a positive fixed price is formatted and the part before the decimal
            // point enlarged. Type 1 with 0 or less and type 3 show free. Type 2 shows the price
            // rule, and type 0 shows pay offline. Any other type or a null price clears both
            // texts.
            ActPrice priceEntity = resp.getPrice();
            if (priceEntity != null) {
                if (priceEntity.getType() == 1) {
                    int fixedPrice = priceEntity.getFixed_price();
                    if (fixedPrice > 0) {
                        double price = fixedPrice;
                        String priceString;
                        priceString = PriceFormatter.formatPrice(this, (int) price, 2);

                        SpannableStringBuilder style = new SpannableStringBuilder(
                                priceString);
                        // The span runs from index 1 to the first '.', or to the end without one;
                        // for a string with '.' at index 3 it enlarges indices 1 and 2.
                        int len = priceString.length();
                        if (priceString.contains(".")) {
                            len = priceString.indexOf(".");
                        }
                        style.setSpan(new AbsoluteSizeSpan(getResources()
                                .getDimensionPixelSize(R.dimen.text_num)), 1, len,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        costText.setText(style);
                        rmbText.setText(style);

                    } else {
                        costText.setText(R.string.free);
                        rmbText.setText(R.string.free);

                    }
                } else if (priceEntity.getType() == 2) {
                    String priceString = PriceFormatter.formatPriceRule(this,
                            priceEntity.getPrice_rule());
                    SpannableStringBuilder style = new SpannableStringBuilder(
                            priceString);
                    // Same span rule as the fixed-price case, applied to the price rule text.
                    int len = priceString.length();
                    if (priceString.contains(".")) {
                        len = priceString.indexOf(".");
                    }
                    style.setSpan(new AbsoluteSizeSpan(getResources()
                                    .getDimensionPixelSize(R.dimen.text_num)), 1, len,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    costText.setText(style);
                    rmbText.setText(style);
                } else if (priceEntity.getType() == 0) {
                    costText.setText(R.string.pay_offline);
                    rmbText.setText(R.string.pay_offline);
                } else if (priceEntity.getType() == 3) {
                    costText.setText(R.string.free);
                    rmbText.setText(R.string.free);
                } else {
                    costText.setText("");
                    rmbText.setText("");
                }
            } else {
                costText.setText("");
                rmbText.setText("");
            }
        }
    }

    /**
     * Whole days in a seconds count, zero-padded to two digits; 100 or more days gives three
     * digits. For 90061 s the four helpers give "01", "01", "01", "01".
     */
    private String formatDays(long time) {
        long day = time / (24 * 60 * 60);
        return day > 9 ? String.valueOf(day) : "0"
                + String.valueOf(day);
    }

    /**
     * Hours left over after whole days, so 0 to 23.
     */
    final String formatHours(long time) {
        long hour = (time % (24 * 60 * 60)) / (60 * 60);
        return hour > 9 ? String.valueOf(hour) : "0"
                + String.valueOf(hour);
    }

    /**
     * Minutes left over after whole hours, so 0 to 59.
     */
    final String formatMinutes(long time) {
        long min = (time % (60 * 60)) / (60);
        return min > 9 ? String.valueOf(min) : "0"
                + String.valueOf(min);
    }

    /**
     * Seconds left over after whole minutes, so 0 to 59.
     */
    final String formatSeconds(long time) {
        long sec = time % 60;
        return sec > 9 ? String.valueOf(sec) : "0"
                + String.valueOf(sec);
    }

    /**
     * Takes a time in seconds and labels it as today, tomorrow or a full date, each with HH:mm,
     * using the default time zone and calendar dates rather than a 24-hour window.
     */
    private String formatStartTime(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        calendar.setTimeInMillis(time * 1000);
        if (calendar.get(Calendar.YEAR) == year
                && calendar.get(Calendar.MONTH) == month
                && calendar.get(Calendar.DAY_OF_MONTH) == day) {
            return getString(R.string.start_pre,getString(R.string.today)
                    + new SimpleDateFormat("HH:mm").format(new Date(
                        time * 1000)));
        }
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Adding one to DAY_OF_MONTH relies on the lenient Calendar rolling over, so 31 January
        // becomes 1 February.
        calendar.set(Calendar.DAY_OF_MONTH,
                calendar.get(Calendar.DAY_OF_MONTH) + 1);
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        calendar.setTimeInMillis(time * 1000);
        if (calendar.get(Calendar.YEAR) == year
                && calendar.get(Calendar.MONTH) == month
                && calendar.get(Calendar.DAY_OF_MONTH) == day) {
            return getString(R.string.start_pre,getString(R.string.tomorrow)
                    + new SimpleDateFormat("HH:mm").format(new Date(
                        time * 1000)));
        }
        return getString(R.string.start_pre,new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date(
                time * 1000)));
    }

    /**
     * Creates the adapter if none exists; otherwise swaps in the new detail and refreshes the
     * list.
     */
    private void updateAdapter(CommunityActDetail act_detailInfo) {
        if (adapter == null) {
            adapter = new CommActDetailAdapter(this, act_detailInfo, rootView);
            listView.setAdapter(adapter);
        } else {
            adapter.setActDetail(act_detailInfo);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Sharing needs a loaded detail with share data; a missing or recycled bitmap falls back to
     * the default image. No detail, no share data or a false result from UmengShareUtils shows the
     * failure toast.
     */
    private void shareActivity() {
        boolean hasShare = false;
        if (actDetail != null) {
            CommunityShare share = actDetail.getShare();
            if ((share != null)) {
                Bitmap bm = shareHelper.getBitmap();
                if (bm == null || bm.isRecycled()) {
                    bm = DefaultShareBitmap.getDefaultBitmap(this);
                }
                hasShare = UmengShareUtils.share(this, share, bm);
            }
        }
        if (!hasShare) {
            Toast.makeText(this, R.string.share_failed, Toast.LENGTH_SHORT).show();
            return;
        }
    }

    // UI组件
    private ListView listView = null;
    private TextView signText = null;
    private TextView costText = null;

    // Adapter
    private CommActDetailAdapter adapter = null;

    /**
     * Null until the first successful load; bindDetail replaces it on every load, including with
     * null.
     */
    CommunityActDetail actDetail = null;

    private ShareImageHolder shareHelper = null;
    private int activityId = 0;
    private View rootView = null;
    /**
     * The only request code onActivityResult reacts to.
     */
    private final int refreshRequestCode = 10;

    // timer handler
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if(actDetail==null||normalSignLayout.getVisibility()==View.VISIBLE){
                return;
            }
            if(msg!=null){
                if(actDetail.getStatus()==5){
                    long startTime = actDetail.getOpentime();
                    long currentTime = System.currentTimeMillis() / 1000;
                    long ele = startTime - currentTime;
                    if (ele > 0) {
                        dayText.setText(formatDays(ele));
                        hourText.setText(formatHours(ele));
                        minuteText.setText(formatMinutes(ele));
                        secondText.setText(formatSeconds(ele));
                        sendEmptyMessageDelayed(0, 1000);
                    }else{
                        loadDetail();
                    }
                }
            }
        }
    };
}
