/*
 * Shows the user's wallet transactions in a pull-up-to-load list with a sticky header for each
 * calendar month. On creation the activity binds the header and placeholder views, sets the list
 * to load only from its end, attaches an adapter over the shared records list, and requests the
 * first page. Each request sends the token, an offset, the pointer of the current Readpos cursor
 * and a page size of 30. Each response replaces that cursor, then either appends records and shows
 * the list, or, for an empty page, shows the no-records placeholder or a no-more-data footer.
 * Tapping the placeholder repeats the request while its progress bar is hidden.
 */
package com.quavivio.app.newbusiness.ui.wallet;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.quavivio.app.all.AppSession;
import com.quavivio.app.all.R;
import com.quavivio.app.all.bean.Readpos;
import com.quavivio.app.all.widget.PullToRefreshStickyHeaderList;
import com.quavivio.app.newbusiness.data.ApiClient;
import com.quavivio.app.newbusiness.data.ApiSubscriber;
import com.quavivio.app.newbusiness.data.ExceptionHandle;
import com.quavivio.app.newbusiness.data.RxSchedulers;
import com.quavivio.app.newbusiness.model.response.RespTradeHistory;
import com.quavivio.app.newbusiness.model.response.TransactionRecord;
import com.quavivio.app.newbusiness.model.response.TransactionRecords;
import com.quavivio.app.newbusiness.ui.base.BaseActivityY;
import com.quavivio.app.util.FooterHelper;
import com.quavivio.app.util.StringUtils;
import com.garroria.gpns.utils.DateUtil;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class TradeHistoryActivity extends BaseActivityY implements View.OnClickListener {

    protected ImageView headerBack;
    protected TextView headerTitle;
    protected TextView headerOption;
    protected ImageView headerOptionIcon;
    /**
     * Number of records asked for in each request.
     */
    private static final int PAGE_SIZE = 30;

    protected View contentView;
    protected View contentViewGone;
    protected TextView contentViewGoneText;
    protected ProgressBar contentViewGoneProgress;

    private PullToRefreshStickyHeaderList recordsList;
    private RecordsAdapter adapter;
    private String sourceTag;
    private int unusedIndex;
    /**
     * Paging cursor sent with each request and replaced by the one in each response. It must be
     * non-null before loadRecords runs, because its pointer is read there.
     */
    private Readpos readPos;
    /**
     * Shared with RecordsAdapter, which reads this field directly, so appending to it and calling
     * notifyDataSetChanged is enough to show new rows.
     */
    List<TransactionRecord> records = new ArrayList<>();
    private int loadOffset = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trade_history);
        initViews();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.header_back:
                onBackPressed();
                break;
        }
    }

    private void initViews() {
        headerBack = (ImageView)findViewById(R.id.header_back);
        headerTitle = (TextView)findViewById(R.id.header_title);
        headerOption = (TextView)findViewById(R.id.header_option);
        headerOptionIcon = (ImageView)findViewById(R.id.header_option_icon);
        headerBack.setOnClickListener(this);
        headerOption.setOnClickListener(this);
        headerOptionIcon.setOnClickListener(this);
        headerTitle.setText(R.string.wallet_transaction_records);

        // Must run before loadFirstPage, because showContent and showPlaceholder use the views
        // bound there.
        cancelToast();

        recordsList = (PullToRefreshStickyHeaderList) findViewById(R.id.transaction_records_list);
        // Only the end of the list triggers loading, so pull-up drives paging and the pull-down
        // callback below has nothing to do.
        recordsList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        configureLoadingLayout();
        recordsList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<StickyListHeadersListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<StickyListHeadersListView> refreshView) {

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<StickyListHeadersListView> refreshView) {
                loadNextPage();
            }
        });
        adapter = new RecordsAdapter(this);
        ((StickyListHeadersListView)recordsList.getRefreshableView()).setAdapter(adapter);
        ((StickyListHeadersListView)recordsList.getRefreshableView()).setDivider(getResources().getDrawable(R.drawable.transaction_record_divider));
        // Runs after the adapter is attached, so the first page's rows have somewhere to go.
        loadFirstPage();
    }


    /**
     * Binds the content and placeholder views, and makes a tap on the placeholder retry loading.
     */
    protected final void cancelToast() {
        contentView = findViewById(R.id.contentView);
        contentViewGone = findViewById(R.id.contentView_gone);
        contentViewGoneProgress = (ProgressBar) findViewById(R.id.contentView_gone_progress);
        contentViewGoneText = (TextView) findViewById(R.id.contentView_gone_tv);

        contentViewGone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (contentViewGoneProgress != null) {
                    // Retries only while the progress bar is GONE, which showPlaceholder sets.
                    // This keeps a tap during a visible load from sending a second request.
                    if (contentViewGoneProgress.getVisibility() == View.GONE) {
                        loadRecords();
                    }
                }
            }
        });
    }

    /**
     * Each request uses the current loadOffset, readPos pointer and PAGE_SIZE.
     */
    private void loadRecords() {
        addDisposable(
                ApiClient.getInstance().transactionRecords(AppSession.getInstance().getToken(), loadOffset, readPos.getPointer(),
                        PAGE_SIZE)
                        .compose(RxSchedulers.applySchedulers()).compose(RxSchedulers.handleResponse()).subscribeWith(new ApiSubscriber(this) {
                    @Override
                    public void onNext(Object o) {
                        handleResponse((RespTradeHistory) o);
                    }

                    public void handleResponse(RespTradeHistory resp){
                        // Both the success and failure paths end the pull-up refresh, so the
                        // footer spinner stops either way.
                        recordsList.onRefreshComplete();
                        applyRecords(resp.getData());
                    }

                    @Override
                    public void onFailure(ExceptionHandle.ResponeThrowable responeThrowable) {
                        recordsList.onRefreshComplete();
                        // A failure shows the server message but leaves the current list or
                        // placeholder as it is.
                        showMessage(responeThrowable.getErrCodeMessage());
                    }
                }));
    }

    private void configureLoadingLayout() {
        // The (false, true) arguments select only the end-of-list loading layout, which matches
        // the PULL_FROM_END mode.
        ILoadingLayout loadingLayout = recordsList.getLoadingLayoutProxy(false, true);
        loadingLayout.setPullLabel(StringUtils.getString(R.string.load_more));
        loadingLayout.setRefreshingLabel(StringUtils.getString(R.string.loading));
        loadingLayout.setReleaseLabel(StringUtils.getString(R.string.release_to_load));
        loadingLayout.setLoadingDrawable(recordsList.getResources().getDrawable(R.drawable.loading));
    }

    private void loadFirstPage() {
        // Both entry points create an empty cursor only if none exists yet; after a response, the
        // server's cursor carries on to the next page.
        if(readPos==null) {
            readPos = new Readpos();
        }
        loadRecords();
    }

    private void loadNextPage() {
        if(readPos==null) {
            readPos = new Readpos();
        }
        loadRecords();
    }

    private void fillTestRecords(){
        TransactionRecord record = new TransactionRecord(1, 123456, 1487979000, "",
                "红包-来自SampleUser", 0, 2000, "");
        records = new ArrayList<TransactionRecord>();
        for (int i=0;i<5;i++){
            records.add(record);
        }
        TransactionRecord record2 = new TransactionRecord(2, 123456, 1485273600, "",
                "活动-东西冲穿越", 1, 20020, "已全额退款");
        for (int i=0;i<8;i++){
            records.add(record2);
        }
        TransactionRecord record3 = new TransactionRecord(1, 123456, 1482595200, "",
                "红包-东西冲穿越", 1, 2020, "");
        for (int i=0;i<4;i++){
            records.add(record3);
        }
        TransactionRecord record4 = new TransactionRecord(2, 123456, 1480003200, "",
                "活动-东西冲穿越222", 1, 4020, "已全额退款");
        for (int i=0;i<10;i++){
            records.add(record4);
        }
    }

    private void applyRecords(TransactionRecords resp) {
        // The cursor is taken from the response before anything else, so the empty-page check
        // below and the next request both use the server's newest pointer.
        readPos = resp.getReadpos();
        // This local list shadows the field; this.records below is the shared list the adapter
        // reads.
        List<TransactionRecord> records = resp.getTrade_records();
        if(records!=null) {
            if(records.size()==0) {   //用readPos的指针是否为0区分没有交易记录和全部加载完毕
                if(readPos.getPointer()==0) {
                    showNoRecords();
                } else {
                    Toast.makeText(this, getString(R.string.no_more_data), Toast.LENGTH_SHORT).show();
                    FooterHelper.addNoMoreFooter(recordsList);
                }
            } else {
                // Pages are appended, never replaced, so rows already loaded stay in place.
                this.records.addAll(records);
                adapter.notifyDataSetChanged();
                showContent();
            }
        } else {  //null
            // A missing list gets the same placeholder as having no records at all.
            showNoRecords();
        }
    }

    protected final void showContent() {
        contentView.setVisibility(View.VISIBLE);
        contentViewGone.setVisibility(View.GONE);
    }

    /**
     * resID is drawn above the text, and hiding the progress bar re-enables the tap-to-retry in
     * cancelToast.
     */
    protected final void showPlaceholder(int resID, String info) {
        contentView.setVisibility(View.GONE);
        contentViewGone.setVisibility(View.VISIBLE);
        contentViewGoneText.setVisibility(View.VISIBLE);
        contentViewGoneProgress.setVisibility(View.GONE);
        contentViewGoneText.setText(info);
        contentViewGoneText.setCompoundDrawablesWithIntrinsicBounds(0, resID, 0, 0);
    }

    private void showNoRecords() {
        showPlaceholder(R.drawable.history_timetable_null_table, getString(R.string.transaction_records_none));
    }

    /**
     * Backs the sticky-header list. Rows come from the outer records field, and the header id of a
     * row is derived from its year-month string, so consecutive records in the same month share
     * one header.
     */
    private class RecordsAdapter extends BaseAdapter implements
            SectionIndexer, StickyListHeadersAdapter {
        LayoutInflater inflater = null;
        Context context;
        private int[] sectionPositions;
        private String[] sectionTitles;

        @Override
        public Object getItem(int position) {
            return getRecord(position);
        }

        RecordsAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The titles are read from sectionPositions, so positions must be computed first.
            sectionPositions = computeSectionPositions();
            sectionTitles = computeSectionTitles();
        }

        /**
         * Returns the indexes where a new year-month begins, starting with 0. For example, records
         * in Feb, Feb, Jan, Jan and Dec give [0, 2, 4]. Null records are skipped and do not change
         * the running month. The result is null when the list is empty or its first entry is null.
         */
        private int[] computeSectionPositions() {
            List<Integer> positions = new ArrayList<>();
            if(records ==null || records.size()<=0)
                return null;
            TransactionRecord record = records.get(0);
            if(record==null)
                return null;
            // Timestamps are multiplied by 1000 before formatting, so they are treated as seconds.
            String senderTime = DateUtil.getStringByFormat(record.getTimestamp()*1000, "yyyy年M月");
            positions.add(0);
            for (int i = 1; i < records.size(); i++) {
                TransactionRecord rcd = records.get(i);
                if (rcd != null) {
                    String time = DateUtil.getStringByFormat(rcd.getTimestamp()*1000, "yyyy年M月");
                    if (!time.equals(senderTime)) {
                        senderTime = time;
                        positions.add(i);
                    }
                }
            }
            int[] result = new int[positions.size()];
            for (int i = 0; i < positions.size(); i++) {
                result[i] = positions.get(i);
            }
            return result;
        }

        /**
         * Gives one year-month title per section, taken from the record at that section's start
         * index, or null when there are no sections.
         */
        private String[] computeSectionTitles() {
            if (sectionPositions == null || sectionPositions.length <= 0)
                return null;
            String[] sectionTitles = new String[sectionPositions.length];
            for(int i = 0; i<sectionPositions.length; i++) {
                TransactionRecord rcd = records.get(sectionPositions[i]);
                sectionTitles[i] = DateUtil.getStringByFormat(rcd.getTimestamp()*1000, "yyyy年M月");
            }
            return sectionTitles;
        }

        @Override
        public int getCount() {
            return records == null ? 0 : records.size();
        }

        public TransactionRecord getRecord(int position) {
            return records == null ? null : records.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            HeaderViewHolder holder;
            if (convertView == null) {
                holder = new HeaderViewHolder();
                convertView = inflater.inflate(R.layout.transaction_record_header, parent, false);
                holder.time = (TextView) convertView.findViewById(R.id.header_time);
                convertView.setTag(holder);
            } else {
                holder = (HeaderViewHolder) convertView.getTag();
            }
            if(records==null)
            return convertView;
            TransactionRecord rcd = records.get(position);
            if(rcd==null)
                return convertView;
            String time = DateUtil.getStringByFormat(rcd.getTimestamp()*1000, "yyyy年M月");
            int yearIndex = time.indexOf("年");
            SpannableString spannable = new SpannableString(time);
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.color_text_m));
            if(yearIndex>0) {
                spannable.setSpan(colorSpan, 0, yearIndex+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.time.setText(spannable);
            }

            return convertView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder holder;
            if (convertView == null) {
                holder = new ItemViewHolder();
                convertView = inflater.inflate(R.layout.transaction_record_item, null);
                holder.image = (ImageView) convertView.findViewById(R.id.record_item_image);
                holder.name = (TextView) convertView.findViewById(R.id.record_item_name);
                holder.money = (TextView) convertView.findViewById(R.id.record_item_money);
                holder.time = (TextView) convertView.findViewById(R.id.record_item_time);
                holder.tip = (TextView) convertView.findViewById(R.id.record_item_tip);
                convertView.setTag(holder);
            } else {
                holder = (ItemViewHolder) convertView.getTag();
            }

            if(records==null)
                return convertView;
            TransactionRecord rcd = records.get(position);
            if(rcd==null)
                return convertView;
            /**
             *  setImage
             */
            if(rcd.getType()==1){      //红包
                holder.image.setImageResource(R.drawable.transaction_records_redpacket);
            } else {  //活动
                int imageSize = getResources().getDimensionPixelSize(R.dimen.space_9x);
                Glide.with(TradeHistoryActivity.this).load(rcd.getUrl()).placeholder(R.drawable.image_default).error(R.drawable.image_default_error)
                        .override(imageSize, imageSize).into(holder.image);

            }
            holder.name.setText(rcd.getDesc());
            // Money type 0 is shown with "+" in orange and type 1 with "-" in the secondary text
            // colour; both are formatted to 2 decimals.
            if(rcd.getMoney_type()==0) {
                holder.money.setText("+"+ StringUtils.formatAmount(rcd.getMoney(), 2));
                holder.money.setTextColor(getResources().getColor(R.color.orange));
            } else if(rcd.getMoney_type()==1) {
                holder.money.setText("-"+ StringUtils.formatAmount(rcd.getMoney(), 2));
                holder.money.setTextColor(getResources().getColor(R.color.color_text_h));
            }
            holder.time.setText(DateUtil.getStringByFormat(rcd.getTimestamp()*1000,"MM月dd日 HH:mm"));
            // The tip row is hidden when empty, so a recycled view does not keep showing the
            // previous record's tip.
            if(StringUtils.isEmpty(rcd.getTips()))
                holder.tip.setVisibility(View.GONE);
            else {
                holder.tip.setVisibility(View.VISIBLE);
                holder.tip.setText(rcd.getTips());
            }
            return convertView;
        }


        @Override
        public long getHeaderId(int position) {
            if(records==null)
                return -1;
            TransactionRecord rcd = records.get(position);
            if(rcd==null)
                return -1;
            String senderTime = DateUtil.getStringByFormat(rcd.getTimestamp()*1000, "yyyy年M月");
            return senderTime.hashCode();
        }

        @Override
        public Object[] getSections() {
            return sectionTitles;
        }

        @Override
        public int getPositionForSection(int section) {
            if (section >= sectionPositions.length) {
                section = sectionPositions.length - 1;
            } else if (section < 0) {
                section = 0;
            }
            return sectionPositions[section];
        }

        @Override
        public int getSectionForPosition(int position) {
            for (int i = 0; i < sectionPositions.length; i++) {
                if (position < sectionPositions[i]) {
                    return i - 1;
                }
            }
            return sectionPositions.length - 1;
        }

        private class HeaderViewHolder {
            TextView time;
        }

        private class ItemViewHolder {
            ImageView image;
            TextView name;
            TextView money;
            TextView time;
            TextView tip;
        }
    }
}
