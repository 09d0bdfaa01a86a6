/*
 * Shows the signed-in user's activities in a list that loads more when pulled up, paging through
 * ActivityService with a Readpos cursor. onCreate registers the screen as a service callback and
 * asks for the first page. Each reply arrives in callback, which drops replies whose code differs
 * from requestId, then appends every item whose status is not 2 to the shared activities list and
 * updates the hint, the footer and the pull mode. Tapping a row, or a row's pay layout, opens
 * MyOrderInfoActivity with order_detail_or_pay set to 0 or 1. Setting the static
 * shouldRefreshOnResume makes the next onResume clear the list and reload from the start after 500
 * ms.
 */
package com.quavivio.app.all.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.R;
import com.quavivio.app.all.bean.MyActivities;
import com.quavivio.app.all.bean.MyActivity;
import com.quavivio.app.all.bean.Readpos;
import com.quavivio.app.all.service.ActivityService;
import com.quavivio.app.framework.app.Result;
import com.quavivio.app.util.DateTimeUtils;
import com.quavivio.app.util.FooterHelper;
import com.quavivio.app.util.HintView;
import com.quavivio.app.util.ListViewStyles;
import com.quavivio.app.util.OnInnerClickListener;
import com.quavivio.app.util.StringUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own back-button listener, its own service callback and the inner-click
 * target that the adapter forwards pay-layout taps to.
 */
public class MyActivityActivity extends ExActivity implements OnClickListener, ActivityService.RequestCallback,
        OnInnerClickListener {

    private static final String TAG = MyActivityActivity.class.getSimpleName();

    /**
     * Passed as the page-size argument of every requestMyActivities call.
     */
    private static final long PAGE_SIZE = 15;

    protected HintView stateView;

    private ImageView backButton;
    private TextView titleView;
    private PullToRefreshListView listView;
    private ActivityListAdapter adapter;

    private ActivityService activityService;
    /**
     * Holds the id of the latest request only; callback ignores any reply whose reqCode differs,
     * so only the newest page request changes the list.
     */
    private int requestId;

    /**
     * Read from the community user in requestFirstPage and reused by the next-page and reload
     * requests.
     */
    private String ticket;
    /**
     * Paging cursor. It is null until requestFirstPage creates it, and each successful page reply
     * replaces it.
     */
    private Readpos readpos;
    /**
     * The adapter keeps this same list instance (constructor and setItems), so clearing or
     * appending here changes what the list shows once the adapter is notified.
     */
    private List<MyActivity> activities = new ArrayList<MyActivity>();

    /**
     * Public and static, so other screens can set it; onResume consumes it and resets it to false.
     */
    public static boolean shouldRefreshOnResume = false;
    private Handler handler = new Handler();
    /**
     * Restarts the list from the beginning: it empties the rows and the footer, then requests a
     * page with a fixed starting cursor.
     */
    Runnable reloadRunnable = new Runnable() {

        @Override
        public void run() {
            if (activityService != null) {
                activities.clear();
                adapter.notifyDataSetChanged();
                removeFooterView();
                // Uses the literal start values 0.0 and "0" instead of readpos. readpos keeps its
                // old position until this reply replaces it.
                requestId = activityService.requestMyActivities(hashCode(), ticket, 0.0, "0",
                        PAGE_SIZE);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_activity);

        activityService = ActivityService.getInstance(this);
        // Registered before the first request so the reply reaches callback; onDestroy unregisters
        // it.
        activityService.addCallback(this);

        initViews();
        // initViews has already switched to the loading state, so the first page is requested
        // while the spinner shows.
        requestFirstPage();
    }

    @Override
    protected void onResume() {
        if (shouldRefreshOnResume) {
            // The flag is cleared before posting, so each setting of the flag leads to one delayed
            // reload.
            shouldRefreshOnResume = false;
            showContentLoading();
            // The runnable runs on this activity's handler 500 ms later.
            handler.postDelayed(reloadRunnable, 500);
        }
        super.onResume();
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.actionbar_left);
        backButton.setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.actionbar_title);
        titleView.setText(R.string.my_activity);
        listView = (PullToRefreshListView) findViewById(R.id.my_activity_list);
        adapter = new ActivityListAdapter(this, activities, this);
        listView.setAdapter(adapter);
        // The hint view is attached to the inner ListView and covers it for loading, empty and
        // no-network states.
        stateView = new HintView(this, listView.getRefreshableView());
        setupListView();

        showContentLoading();
    }

    private void setupListView() {
        // Only pull-up is enabled, so only onPullUpToRefresh (next page) can fire. The pull-down
        // handler is empty.
        listView.setMode(Mode.PULL_FROM_END);

        ListViewStyles.applyStyle(listView);
        listView.getRefreshableView().setDivider(
                new ColorDrawable(getResources().getColor(R.color.color_bg)));
        listView.getRefreshableView().setDividerHeight(
                getResources().getDimensionPixelSize(R.dimen.space_2x));

        listView.setOnRefreshListener(new OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                requestNextPage();
            }
        });

        listView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions are one more than adapter positions. After the shift, anything
                // outside 0..count-1 is ignored. Example: with 3 items, position 4 maps to 3 and
                // returns.
                if (position - 1 < 0 || position - 1 >= adapter.getCount()) {
                    return; // the "no more" footer
                }
                MyActivity item = (MyActivity) adapter.getItem(position - 1);
                Intent i = new Intent(MyActivityActivity.this, MyOrderInfoActivity.class);
                i.putExtra("activityId", item.getId());
                // 0 marks a row tap; onInnerClick sends 1 for a tap on the pay layout.
                i.putExtra("order_detail_or_pay", 0);
                i.putExtra("order_id", item.getPay().getOrder_id());
                startActivity(i);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionbar_left:
                this.finish();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        if (activityService != null) {
            // Unregistering stops the service from calling back into this activity after it is
            // gone.
            activityService.removeCallback(this);
        }

        super.onDestroy();
    }

    /**
     * 请求第一页数据
     */
    private void requestFirstPage() {
        // The ticket is re-read on every call, including a retry from the hint view.
        ticket = AllOnlineApp.getCommunityUser().getTicket();
        // readpos is created only once. A later retry therefore reuses whatever cursor the last
        // page reply left.
        if (readpos == null)
            readpos = new Readpos();
        requestId = activityService.requestMyActivities(hashCode(), ticket, readpos.getPointer(),
                readpos.getId(), PAGE_SIZE);
    }

    @Override
    public void callback(int reqCode, Result result) {
        try {
            if (result != null) {
                // Hides the hint if its current type is the 10000 passed by the retry hints below,
                // or if rows already exist.
                if (stateView != null
                        && (10000 == stateView.getCurrentType() || activities.size() > 0)) {
                    stateView.hide();
                }
                // This branch is checked before the requestId match, so it ends any pending pull
                // for every reply with this errcode. It shows a toast when rows exist and a
                // full-screen hint with retry when the list is empty.
                if (result.errcode == -10) {
                    listView.onRefreshComplete();
                    if (adapter != null && adapter.getCount() != 0) {
                        Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show();
                    } else {
                        stateView.show(R.drawable.icon_hint_no_net, R.string.hint_no_net,
                                retryClickListener, new int[] {
                                        10000
                                });
                    }
                    return;
                }
                // Replies to older requests are dropped here.
                if (requestId == reqCode) {
                    // Only replies with apiCode 2609 update the list.
                    if (result.apiCode == 2609) {
                        // 更新列表
                        listView.onRefreshComplete();

                        if (result.mResult != null && result.success) {
                            appendActivities((MyActivities) result.mResult);
                        } else {
                            // A failed or empty reply shows a hint only when nothing is listed;
                            // existing rows are kept.
                            if (adapter == null || adapter.getCount() == 0) {
                                stateView.show(R.drawable.icon_hint_no_net, R.string.hint_no_content,
                                        retryClickListener, new int[] {
                                                10000
                                        });
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception while handling a reply is printed and not rethrown.
            e.printStackTrace();
        }
    }

    private void requestNextPage() {
        if (activityService != null) {
            // Continues from the cursor of the last reply. readpos is non-null because
            // requestFirstPage ran in onCreate.
            requestId = activityService.requestMyActivities(hashCode(), ticket, readpos.getPointer(),
                    readpos.getId(), PAGE_SIZE);
        } else {
            // With no service, this still ends the pull so the loading indicator does not stay up.
            listView.onRefreshComplete();
        }
    }

    /** 把活动加到列表中 */
    private void appendActivities(MyActivities myActivities) {
        // The cursor is taken from the reply before filtering, so skipped items still advance
        // paging.
        readpos = myActivities.getReadpos();
        ArrayList<MyActivity> new_act = myActivities.getActivity();
        for (MyActivity activity : new_act) {

            // 不加入已结束的活动
            if (activity.getGeneral_status() != 2) {
                activities.add(activity);
            }
        }

        // Passes the same list instance; its effect is the notifyDataSetChanged inside setItems.
        adapter.setItems(activities);
        showContent();
        updateViewState();

        // Footer 处理
        if (new_act.size() <= 0) {
            FooterHelper.onNoMoreData(listView);
            if (adapter.getCount() > 0) {
                listView.getRefreshableView().addFooterView(createFooterView());
            }
        }
    }

    /**
     * Cached footer; null means no footer is attached. createFooterView builds it once, and
     * removeFooterView detaches it and sets it back to null.
     */
    private View footerView;

    private View createFooterView() {
        if (footerView == null) {
            footerView = HintView.createFooterView(this);
        }
        return footerView;
    }

    private void removeFooterView() {
        if (footerView != null) {
            listView.getRefreshableView().removeFooterView(footerView);
            footerView = null;
        }
    }

    /**
     * With no rows, shows the no-content hint with retry. Otherwise hides the hint and sets
     * pull-up loading again unless the end-of-data footer is attached.
     */
    public void updateViewState() {
        try {
            if (activities.size() <= 0) {
                stateView.show(R.drawable.hint_noconetent, R.string.hint_no_content,
                        retryClickListener);
            } else {
                stateView.hide();
                if (footerView == null) {
                    listView.setMode(Mode.PULL_FROM_END);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Retry goes through requestFirstPage, so it uses the current ticket and readpos.
     */
    private OnClickListener retryClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            requestFirstPage();
        }
    };

    // 列表内部button点击回调
    @Override
    public void onInnerClick(View v) {
        // The tag is the adapter position set in bindView, so it needs no shift, unlike the row
        // positions in onItemClick.
        int position = (Integer) v.getTag();
        MyActivity item = (MyActivity) adapter.getItem(position);

        Intent i = new Intent(this, MyOrderInfoActivity.class);
        i.putExtra("activityId", item.getId());
        i.putExtra("order_detail_or_pay", 1);
        i.putExtra("order_id", item.getPay().getOrder_id());
        startActivity(i);
    }

    /**
     * Starts on the activities list itself, so the adapter and the activity share one list.
     */
    private class ActivityListAdapter extends BaseAdapter implements OnClickListener {
        private Context context;
        private OnInnerClickListener clickListener;
        private List<MyActivity> items;

        public ActivityListAdapter(Context context,
                List<MyActivity> items,
                OnInnerClickListener clickListener) {
            this.context = context;
            this.items = items;
            this.clickListener = clickListener;
        }

        public void setItems(List<MyActivity> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are plain positions.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ActivityViewHolder holder = null;
            if (convertView == null) {
                holder = new ActivityViewHolder();
                // Rows are inflated without a parent and stored in convertView for reuse.
                convertView = LayoutInflater.from(MyActivityActivity.this).inflate(
                        R.layout.my_activity_item, null);

                holder.titleView = (TextView) convertView.findViewById(R.id.activity_title);
                holder.timeView = (TextView) convertView.findViewById(R.id.activity_time);
                holder.locationView = (TextView) convertView.findViewById(R.id.activity_location);
                holder.priceView = (TextView) convertView.findViewById(R.id.activity_price);
                holder.bookTimeView = (TextView) convertView.findViewById(R.id.activity_book_time);
                holder.statusView = (TextView) convertView.findViewById(R.id.general_status);
                holder.payButtonView = (TextView) convertView.findViewById(R.id.goto_pay);
                holder.payLayout = (LinearLayout) convertView.findViewById(R.id.ll_goto_pay);
                holder.picView = (ImageView) convertView.findViewById(R.id.activity_pic);

                // The holder is stored under the layout id as the tag key; the plain tag is not
                // used.
                convertView.setTag(R.layout.my_activity_item, holder);
            } else {
                holder = (ActivityViewHolder) convertView.getTag(R.layout.my_activity_item);
            }

            bindView(holder, position);

            return convertView;
        }

        private void bindView(ActivityViewHolder holder, int position) {
            MyActivity item = null;
            // Positions past the end leave item null, and binding is skipped.
            if (position < items.size()) {
                item = items.get(position);
            }

            if (holder != null && item != null) {
                holder.titleView.setText(item.getTitle());

                long bt = item.getBegtime();
                long et = item.getEndtime();
                holder.timeView.setText(DateTimeUtils.formatTimeRange(context, bt, et, true));

                // The creation time is multiplied by 1000L (seconds to milliseconds). The long
                // literal keeps the product from overflowing int.
                holder.bookTimeView.setText(DateTimeUtils.formatTime(
                        1000L * item.getPay().getPay_order_create_time(),
                        "yyyy.MM.dd HH:mm"));
                holder.locationView.setText(item.getLocation());

                long order_id = item.getPay().getOrder_id();
                // Hidden by default so a recycled row does not keep the last row's price. It is
                // shown only for an order id above 0 with a price.
                holder.priceView.setVisibility(View.GONE);
                if (order_id > 0 && item.getPrice() != null) {
                    holder.priceView.setVisibility(View.VISIBLE);
                    // Type 0 shows offline payment, type 3 shows free, and type 1 shows the paid
                    // total, or free when the total is 0 or below.
                    int price_type = item.getPrice().getType();
                    if (price_type == 0) { // 线下付
                        holder.priceView.setText(R.string.pay_offline);
                        holder.priceView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                                .getDimensionPixelSize(R.dimen.text_xl));
                    } else if (price_type == 1) { // 线上付
                        int pay_price = item.getPay().getTotal_fee();
                        if (pay_price > 0) {
                            holder.priceView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                                    .getDimensionPixelSize(R.dimen.textsize_xxsmall));
                            // Formats the total with 2 decimal places.
                            String price_str = StringUtils.formatPrice(MyActivityActivity.this, pay_price,
                                    2);
                            SpannableString sp = new SpannableString(price_str);
                            AbsoluteSizeSpan span = new AbsoluteSizeSpan(getResources()
                                    .getDimensionPixelSize(R.dimen.text_xl));
                            // The enlarged span starts one character past the money unit and ends
                            // at the dot. Example: unit at index 0 and dot at index 3 enlarge
                            // indices 1–2, the whole-number digits. If either is missing, no span
                            // is set.
                            int start = price_str.indexOf(getResources().getString(
                                    R.string.money_unit));
                            int end = price_str.indexOf(".");
                            if (start >= 0 && end > 0 && end >= start) {
                                sp.setSpan(span, start + 1, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                            holder.priceView.setText(sp);
                        } else {
                            holder.priceView.setText(R.string.free);
                            holder.priceView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                                    .getDimensionPixelSize(R.dimen.text_xl));
                        }
                    } else if (price_type == 3) { // 免费
                        holder.priceView.setText(R.string.free);
                        holder.priceView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                                .getDimensionPixelSize(R.dimen.text_xl));
                    }
                }

                // Hidden by default. Only status 0 with an order id above 0 shows it and tags it
                // with the position for onInnerClick.
                holder.payLayout.setVisibility(View.GONE);
                switch (item.getGeneral_status()) {
                    case 0:
                        if (order_id > 0) {
                            holder.payLayout.setVisibility(View.VISIBLE);
                            // The adapter handles the tap and forwards it to the activity's
                            // onInnerClick.
                            holder.payLayout.setOnClickListener(this);
                            holder.payLayout.setTag(position);
                        }
                        holder.statusView.setText(R.string.activity_not_paid);
                        holder.statusView.setTextColor(getResources().getColor(
                                R.color.orange_pay_status));
                        holder.priceView.setTextColor(getResources().getColor(
                                R.color.orange_pay_status));
                        break;
                    case 1:
                        holder.payLayout.setVisibility(View.GONE);
                        holder.statusView.setText(R.string.activity_on_going);
                        holder.statusView.setTextColor(getResources().getColor(R.color.color_main));
                        holder.priceView.setTextColor(getResources().getColor(
                                R.color.orange_pay_status));
                        break;
                    case 2:
                        holder.payLayout.setVisibility(View.GONE);
                        holder.statusView.setText(R.string.activity_finished);
                        holder.statusView.setTextColor(getResources().getColor(
                                R.color.dark_gray));
                        holder.priceView.setTextColor(getResources().getColor(R.color.dark_gray));
                        break;
                    case 3:
                        holder.payLayout.setVisibility(View.GONE);
                        holder.statusView.setText(R.string.activity_cancelled);
                        holder.statusView.setTextColor(getResources().getColor(R.color.dark_gray));
                        holder.priceView.setTextColor(getResources().getColor(R.color.dark_gray));
                        break;
                }

                // Loads the picture with Glide, center-cropped, showing a placeholder while
                // loading and an error image on failure.
                com.bumptech.glide.Glide.with(MyActivityActivity.this).load(item.getPic())
                        .error(R.drawable.image_default_error)
                        .placeholder(R.drawable.image_default)
                        .centerCrop()
                        .into(holder.picView);
            }
        }

        @Override
        public void onClick(View view) {
            // Hands the pay-layout view, with its position tag, to the activity.
            clickListener.onInnerClick(view);
        }

        private class ActivityViewHolder {
            TextView titleView;
            TextView timeView;
            TextView locationView;
            TextView priceView;
            TextView bookTimeView;
            TextView statusView;
            TextView payButtonView;
            ImageView picView;
            LinearLayout payLayout;
        }
    }

    @Override
    public void finish() {
        // Every exit, including the back button, reports RESULT_OK to a caller that started this
        // screen for a result.
        setResult(RESULT_OK);
        super.finish();
    }

}
