/*
 * Lists the current user's own activity sign-ups, loading more on pull-up. loadData requests a
 * page from the stored read position. onDataLoaded keeps the returned read position, appends the
 * entries and updates the empty hint or no-more footer. The inner adapter draws each row's price,
 * booking time and status, and its pay button forwards clicks through InnerClickListener to
 * onInnerClick, which opens the order details. A static needsRefresh flag makes onResume drop
 * everything and reload from the start.
 */
package com.quavivio.app.all.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.AppSession;
import com.quavivio.app.all.R;
import com.quavivio.app.all.data.ActApiClient;
import com.quavivio.app.all.data.RxSchedulers;
import com.quavivio.app.all.model.bean.MyActivities;
import com.quavivio.app.all.model.bean.MyActivity;
import com.quavivio.app.all.model.bean.Readpos;
import com.quavivio.app.all.ui.base.BaseActivity;
import com.quavivio.app.all.util.ListEmptyHelper;
import com.quavivio.app.all.util.ListFooterHelper;
import com.quavivio.app.all.util.ListStyler;
import com.quavivio.app.all.util.PriceFormatter;
import com.quavivio.app.all.util.TimeFormatter;
import com.quavivio.app.all.widget.MyActionbar;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class MyActivityActivity extends BaseActivity implements InnerClickListener {
	/* 列表 */
	PullToRefreshListView listView;
	/* 列表底部脚 */
	private View footerView;
	/* listview数据 */
	MyActivityAdapter adapter;
	/**
	 * The same list object is handed to the adapter, so entries added here are what it displays.
	 */
	List<MyActivity> activities = new ArrayList<MyActivity>();
	private Handler handler = new Handler();

	private static final int PAGE_SIZE = 15;
	/* 上次读取的位置 */
	private Readpos readpos;
	private final static String TAG = MyActivityActivity.class
			.getSimpleName();
	/**
	 * This flag is static, so every instance shares it. When it is true at resume, the list is
	 * cleared and reloaded once, and the flag is set back to false.
	 */
	public static boolean needsRefresh = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_activity);
		initViews();
		loadData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (needsRefresh) {
			needsRefresh = false;
			// Clearing readpos makes loadData create a fresh one, so the request starts over
			// instead of continuing. The old no-more footer is removed as well.
			activities.clear();
			adapter.notifyDataSetChanged();
			readpos = null;
			removeFooterView3();
			loadData();
		}
	}

	protected ListEmptyHelper listHelper;

	/** init all view items */
	private void initViews() {
		MyActionbar mineActionbar = (MyActionbar) findViewById(R.id.mineActionbar);
		mineActionbar.initActionbar(true, R.string.my_activity, 0, 0);
		listView = (PullToRefreshListView) findViewById(R.id.my_activity_list);
		adapter = new MyActivityAdapter(this, activities, this);
		listView.setAdapter(adapter);
		listHelper = new ListEmptyHelper(this, listView.getRefreshableView());
		initListView();
	}

	/* 初始话列表 */
	private void initListView() {
		// Only pull-up is enabled. Each pull calls loadData, which continues from the stored read
		// position.
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		ListStyler.applyStyle(listView);
		listView.getRefreshableView().setDivider(new ColorDrawable(getResources().getColor(R.color.color_bg)));
		listView.getRefreshableView().setDividerHeight(getResources().getDimensionPixelSize(R.dimen.space_2x));

		listView.setOnRefreshListener(new OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getBaseContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
					loadData();
			}
		});

		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				int realPosition = pos;
				// Positions are one above list indexes: pos 1 opens activities.get(0), while
				// position 0 and anything past the end do nothing. The detail screen always
				// receives category "5".
				if (realPosition < 1 || realPosition > activities.size()) {
					return;
				}
				Intent actiIntent = new Intent(MyActivityActivity.this,
						ActivityInfoActivity.class);
				actiIntent.putExtra("category", "5");
				actiIntent.putExtra("id", activities.get(realPosition - 1).getId() + "");
				startActivity(actiIntent);
			}
		});
	}

	final void loadData() {
		// A null readpos, at first load or after a refresh, is replaced by a new Readpos whose
		// pointer and id are sent as they are.
		if (readpos == null) {
			readpos = new Readpos();
		}
		showLoading(getString(R.string.please_wait));
		subscribeRx(
				ActApiClient.getInstance()
						.getMyActivities(AppSession.getInstance().getAccessToken(),
								AllOnlineApp.sToken.ticket,
								readpos.getPointer(),
								readpos.getId(), PAGE_SIZE
						)
						.a(RxSchedulers.ioToMain())
						.a(RxSchedulers.applyErrorHandling())
						.e(new ReadposSubscriber(this))
		);
	}

	// 加载成功后添加数据项到activities中
	final void onDataLoaded(MyActivities actResult) {
		// The response's read position replaces the stored one, so the next loadData continues
		// after this page.
		readpos = actResult.getReadpos();
		ArrayList<MyActivity> lastActs = actResult.getActivity();
		for (MyActivity activity : lastActs) {
			// Entries with general_status 2 are left out of the displayed list.
			if (activity.getGeneral_status() != 2) {
				activities.add(activity);
			}
		}
		adapter.setItems(activities);
		updateEmptyState();
		// An empty page means the end has been reached. The no-more state is set, and the footer
		// is added only when there are rows above it.
		if (lastActs.size() <= 0) {
			ListFooterHelper.setNoMoreData(listView);
			if (adapter.getCount() > 0) {
				listView.getRefreshableView().addFooterView(getFooterView());
			}
		}
	}

	/**
	 * The footer is created lazily and reused until removeFooterView3 clears it. A null value
	 * tells updateEmptyState that no footer is attached.
	 */
	private View getFooterView() {
		if (footerView == null) {
			footerView = ListEmptyHelper.createFooterView(this);
		}
		return footerView;
	}

	private void removeFooterView3() {
		if (footerView != null) {
			listView.getRefreshableView().removeFooterView(footerView);
			footerView = null;
		}
	}

	View.OnClickListener emptyClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			loadData();
		}
	};

	/**
	 * On an empty list the hint can be tapped to retry loadData. Otherwise the hint is hidden, and
	 * pull-up is restored only while no footer is attached.
	 */
	public void updateEmptyState() {
		try {
			if (activities.size() <= 0) {
				listHelper.showHint(R.drawable.hint_noconetent, R.string.hint_no_content, emptyClickListener);
			} else {
				listHelper.hideHint();
				if (footerView == null) {
					listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onInnerClick(View view) {
		// The tag is the row position set on the pay button in bindView, so it indexes the
		// adapter's items directly, with no header offset.
		int pos = (Integer) view.getTag();
		MyActivity act = (MyActivity) adapter.getItem(pos);
		Intent intent = new Intent(MyActivityActivity.this, MyOrderInfoActivity.class);
		intent.putExtra("activityId", act.getId());
		intent.putExtra("order_detail_or_pay", 1);
		intent.putExtra("order_id", act.getPay().getOrder_id());
		startActivity(intent);
	}

	@Override
	public void finish() {
		// RESULT_OK is set on every finish, including the one triggered by the back button.
		setResult(RESULT_OK);
		super.finish();
	}

	class MyActivityAdapter extends BaseAdapter implements View.OnClickListener {
		private Context context;
		private List<MyActivity> items;
		private InnerClickListener innerClickListener;

		public MyActivityAdapter(Context context, List<MyActivity> items,
				InnerClickListener innerClickListener) {
			this.context = context;
			this.items = items;
			this.innerClickListener = innerClickListener;
		}

		/**
		 * This replaces the list reference rather than copying it. onDataLoaded passes the same
		 * activities list the adapter already holds, so in practice it mainly triggers a redraw.
		 */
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
		public long getItemId(int id) {
			return id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh = null;
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = LayoutInflater.from(MyActivityActivity.this).inflate(
						R.layout.my_activity_item, null);
				vh.titleView = (TextView) convertView.findViewById(R.id.activity_title);
				vh.timeView = (TextView) convertView.findViewById(R.id.activity_time);
				vh.locationView = (TextView) convertView.findViewById(R.id.activity_location);
				vh.priceView = (TextView) convertView.findViewById(R.id.activity_price);
				vh.bookTimeView = (TextView) convertView.findViewById(R.id.activity_book_time);
				vh.statusView = (TextView) convertView.findViewById(R.id.general_status);
				vh.gotoPayView = (TextView) convertView.findViewById(R.id.goto_pay);
				vh.gotoPayLayout = (LinearLayout) convertView.findViewById(R.id.ll_goto_pay);
				vh.picView = (ImageView) convertView.findViewById(R.id.activity_pic);
				// The holder is stored under a keyed tag and read back with the same key when the
				// row is recycled.
				convertView.setTag(R.layout.my_activity_item, vh);
			} else {
				vh = (ViewHolder) convertView.getTag(R.layout.my_activity_item);
			}
			bindView(vh, position);
			return convertView;
		}

		private void bindView(ViewHolder vh, int position) {
			MyActivity info = null;
			// A position past the list or a null holder leaves the recycled row unchanged.
			if (position < items.size()) {
				info = items.get(position);
			}
			if (vh == null || info == null) {
				return;
			}
			vh.titleView.setText(info.getTitle());
			long thenTime = info.getBegtime();
			long toTime = info.getEndtime();
			vh.timeView.setText(TimeFormatter.formatRange(context, thenTime, toTime, true));
			// The order creation time arrives in seconds and is multiplied by 1000 to get
			// milliseconds.
			vh.bookTimeView.setText(TimeFormatter.format(info.getPay().getPay_order_create_time() * 1000L,
					"yyyy.MM.dd HH:mm"));
			vh.locationView.setText(info.getLocation());
			long order_id = info.getPay().getOrder_id();

			// The price is hidden first so a recycled row does not keep another entry's price. It
			// is shown only for an existing order (order_id above 0) that has price data.
			vh.priceView.setVisibility(View.GONE);
			if (order_id > 0 && info.getPrice() != null) {
				vh.priceView.setVisibility(View.VISIBLE);
				// Type 0 shows the pay-offline text. Type 1 shows the paid amount, or free when
				// the total is 0 or less. Type 3 shows free. Any other type leaves the view's
				// previous text.
				switch (info.getPrice().getType()) {
				case 0:
					vh.priceView.setText(R.string.pay_offline);
					vh.priceView.setTextSize(TypedValue.COMPLEX_UNIT_PX, MyActivityActivity.this
							.getResources().getDimensionPixelSize(R.dimen.text_xl));
					break;
				case 1:
					int actualPrice = info.getPay().getTotal_fee();
					if (actualPrice > 0) {
						vh.priceView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
								MyActivityActivity.this.getResources().getDimensionPixelSize(
										R.dimen.textsize_xxsmall));
						String priceStr = PriceFormatter.formatPrice(MyActivityActivity.this,
								actualPrice, 2);
						SpannableString ssPrice = new SpannableString(priceStr);
						int startIndex = 0;
						int endIndex = 0;
						AbsoluteSizeSpan mNumberFontSize = new AbsoluteSizeSpan(MyActivityActivity.this
								.getResources().getDimensionPixelSize(R.dimen.text_xl));
						startIndex = priceStr.indexOf(MyActivityActivity.this.getResources().getString(
								R.string.money_unit));
						endIndex = priceStr.indexOf(".");
						// Enlarges the digits between the money unit and the decimal point. For
						// example, with the unit at index 0 and "." at index 3, indexes 1 and 2
						// get the large size; when either marker is missing, the whole string
						// keeps the small size.
						if (startIndex >= 0 && endIndex > 0 && endIndex >= startIndex) {
							ssPrice.setSpan(mNumberFontSize, startIndex + 1, endIndex,
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
						vh.priceView.setText(ssPrice);
					} else {
						vh.priceView.setText(R.string.free);
						vh.priceView.setTextSize(TypedValue.COMPLEX_UNIT_PX, MyActivityActivity.this
								.getResources().getDimensionPixelSize(R.dimen.text_xl));
					}
					break;
				case 3:
					vh.priceView.setText(R.string.free);
					vh.priceView.setTextSize(TypedValue.COMPLEX_UNIT_PX, MyActivityActivity.this
							.getResources().getDimensionPixelSize(R.dimen.text_xl));
					break;
				default:
					break;
				}
			}

			// Reset for recycling. Only unpaid entries with an order show the pay button, whose
			// tag holds the row position and whose clicks go to this adapter's onClick. A status
			// outside 0 to 3 keeps the previous status text.
			vh.gotoPayLayout.setVisibility(View.GONE);
			switch (info.getGeneral_status()) {
			case 0:// 未支付
				if (order_id > 0) {
					vh.gotoPayLayout.setVisibility(View.VISIBLE);
					vh.gotoPayLayout.setOnClickListener(this);
					vh.gotoPayLayout.setTag(position);
				}
				vh.statusView.setText(R.string.activity_not_paid);
				vh.statusView.setTextColor(MyActivityActivity.this.getResources().getColor(
						R.color.orange_pay_status));
				vh.priceView.setTextColor(MyActivityActivity.this.getResources().getColor(
						R.color.orange_pay_status));
				break;
			case 1:// 进行中
				vh.gotoPayLayout.setVisibility(View.GONE);
				vh.statusView.setText(R.string.activity_on_going);
				vh.statusView.setTextColor(MyActivityActivity.this.getResources().getColor(
						R.color.color_main));
				vh.priceView.setTextColor(MyActivityActivity.this.getResources().getColor(
						R.color.orange_pay_status));
				break;
			case 2:// 已完成
				vh.gotoPayLayout.setVisibility(View.GONE);
				vh.statusView.setText(R.string.activity_finished);
				vh.statusView.setTextColor(MyActivityActivity.this.getResources().getColor(
						R.color.dark_gray));
				vh.priceView.setTextColor(MyActivityActivity.this.getResources().getColor(
						R.color.dark_gray));
				break;
			case 3:// 已取消
				vh.gotoPayLayout.setVisibility(View.GONE);
				vh.statusView.setText(R.string.activity_cancelled);
				vh.statusView.setTextColor(MyActivityActivity.this.getResources().getColor(
						R.color.dark_gray));
				vh.priceView.setTextColor(MyActivityActivity.this.getResources().getColor(
						R.color.dark_gray));
				break;
			}

			com.bumptech.a.a(MyActivityActivity.this).a(info.getPic())
					.c(R.drawable.image_default_error)
					.a(R.drawable.image_default).c()
					.a(new PicLoadListener(this, vh));
		}

		@Override
		public void onClick(View v) {
			// Forwards pay-button clicks to the listener given in the constructor, which is the
			// activity.
			innerClickListener.onInnerClick(v);
		}

		class ViewHolder {
			TextView titleView, timeView, locationView, priceView, bookTimeView, statusView, gotoPayView;
			ImageView picView;
			LinearLayout gotoPayLayout;

			private ViewHolder() {
			}
		}
	}

}
