/*
 * Shows a pull-to-refresh list of community sections for the user's query city. The list is first
 * filled from a cache file kept per city, then paged from the API. Pulling down requests the first
 * page, replaces the list and rewrites the cache; pulling up passes the last response's read
 * position to append the next page, and an empty page adds a no-more-data footer. The shared
 * refreshMode field tells the response handler which of these to do. Tapping a row opens the
 * section screen when launched with fromMain, otherwise returns the section as the activity
 * result.
 */
package com.quavivio.app.all.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.AppSession;
import com.quavivio.app.all.R;
import com.quavivio.app.newbusiness.data.ApiClient;
import com.quavivio.app.newbusiness.data.ApiSubscriber;
import com.quavivio.app.newbusiness.data.ExceptionHandle;
import com.quavivio.app.newbusiness.data.RxSchedulers;
import com.quavivio.app.newbusiness.model.response.CommunitySection;
import com.quavivio.app.newbusiness.model.response.CommunitySections;
import com.quavivio.app.newbusiness.model.response.RespCommunitySections;
import com.quavivio.app.newbusiness.ui.base.BaseActivityY;
import com.quavivio.app.util.FooterHelper;
import com.quavivio.app.util.HintView;
import com.quavivio.app.util.ListViewStyles;
import com.quavivio.app.util.StringUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

public class CommunitySectionListActivity extends BaseActivityY implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	/**
	 * Intent extra key under which onItemClick returns the chosen CommunitySection with RESULT_OK.
	 */
	public static final String RESULT_SECTION_EXTRA = "result_section";
	public static InputMethodManager inputMethodManager;
	public static final int REQUEST_CODE_SECTION = 1200;

	private TextView leftButton;
	private PullToRefreshListView listView;
	/**
	 * Latest data, from the cache or the last successful response; its read position is the cursor
	 * that the next pull-up sends.
	 */
	private CommunitySections sections;
	private SectionAdapter sectionAdapter;
	private HintView loadingHelper;
	/**
	 * Per instance, so each open copy of the screen keeps its own mode; onCreate sets it from the
	 * launching intent.
	 */
	private boolean fromMain = false;
	private final static int REFRESH_MODE_DOWN = 1;
	private final static int REFRESH_MODE_UP = 2;
	/**
	 * Set in the refresh listener right after each request is started; handleSections reads it to
	 * choose between replace and append.
	 */
	private int refreshMode = REFRESH_MODE_DOWN;
	/**
	 * Created lazily by getFooterView and set back to null by removeFooterView, so non-null means
	 * a footer has been added.
	 */
	private View footerView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_platelist);

		// Without the extra, fromMain stays false and a tap returns a result instead of opening
		// the section.
		if (getIntent() != null) {
			fromMain = getIntent().getBooleanExtra("fromMain", false);
		}

		// Order matters: initViews finds listView before loadCachedSections sets its adapter, and
		// setupRefresh creates loadingHelper, which the response callbacks use.
		initViews();
		loadCachedSections();
		setupRefresh();
		bindListeners();
		ListViewStyles.applyListStyle(listView);
	}

	private void initViews() {
		leftButton = (TextView) findViewById(R.id.actionbar_left);
		listView = (PullToRefreshListView) findViewById(R.id.search_result_list);

		TextView titleView = (TextView) findViewById(R.id.actionbar_title);
		titleView.setText(R.string.community_sectionlist_title);

	}

	private void setupRefresh() {
		// BOTH enables pull-down for a fresh first page and pull-up for the next page.
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		ListViewStyles.applyRefreshStyle(listView);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> unused) {
				requestSections(0, "0", 0);
				refreshMode = REFRESH_MODE_DOWN;
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> unused) {
				// Without a read position there is no cursor, so a pull-up falls back to a
				// first-page load whose result replaces the list.
				if (sections != null && sections.getReadpos() != null) {
					requestSections(sections.getReadpos().getPointer(), sections.getReadpos().getId(), 0);
					refreshMode = REFRESH_MODE_UP;
				} else {
					requestSections(0, "0", 0);
					refreshMode = REFRESH_MODE_DOWN;
				}
			}
		});
		// Hints are shown over the inner ListView.
		loadingHelper = new HintView(this, listView.getRefreshableView());
	}

	private void loadCachedSections() {
		try {
			// The cache key is the query city plus "section_list.dat", the same key handleSections
			// writes. A missing file, a null read or any exception leaves an empty
			// CommunitySections.
			CommunitySections tmpSect = (CommunitySections) StringUtils.readObject(this, AllOnlineApp.getCommunityUser()
					.getQuerycity()
					+ "section_list.dat");
			if (tmpSect != null) {
				sections = tmpSect;
			} else {
				sections = new CommunitySections();
			}
		} catch (Exception e) {
			sections = new CommunitySections();
		}

		// The adapter copies the list into its own, so later changes to the sections field do not
		// change the rows.
		sectionAdapter = new SectionAdapter(this, sections.getSections());
		listView.setAdapter(sectionAdapter);
	}

	private void bindListeners() {
		leftButton.setOnClickListener(this);

		// This screen has no right action-bar button.
		findViewById(R.id.actionbar_right).setVisibility(View.GONE);
		listView.setOnItemClickListener(this);
	}

	private void handleMessage(String msg) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.actionbar_left:
			finish();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			// Position is shifted by one for the list's header row. A tap outside the adapter's
			// range gets null from getSection and does nothing.
			CommunitySection section = sectionAdapter.getSection(position - 1);
			if (section != null) {
				if (fromMain) {
					Intent intent = new Intent(this, CommunitySectionActivityNew.class);
					intent.putExtra("sectionData", section);
					StringUtils.startActivity(this, intent);
				} else {
					Intent intent = new Intent();
					intent.putExtra(RESULT_SECTION_EXTRA, section);
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * An order of 0 is sent as "0"; any other order goes through StringUtils.formatDouble with 6.
	 */
	private void requestSections(double fromOrder, String fromId, int pageSize) {
		addDisposable(ApiClient.getInstance().getSectionList(AppSession.getInstance().getToken(),
				AllOnlineApp.getCommunityUser().getQuerycity(),
				(fromOrder == 0 ? "0" : StringUtils.formatDouble(fromOrder, 6)), fromId, pageSize)
				.compose(RxSchedulers.applySchedulers()).compose(RxSchedulers.handleResponse())
				.subscribeWith(new ApiSubscriber(this) {
					@Override
					public void onNext(Object respResult) {
						handleSections((RespCommunitySections) respResult);
					}

					@Override
					public void onFailure(ExceptionHandle.ResponeThrowable e) {
						// The refresh indicator is stopped on failure too, so the list can be
						// pulled again.
						listView.onRefreshComplete();
						// The full no-network hint appears only when no rows are shown; otherwise
						// the rows stay and only the error message is shown.
						if (sectionAdapter.getCount() == 0) {
							// 10000 is the status code of the no-network hint
							loadingHelper.showHint(R.drawable.icon_hint_no_net, R.string.hint_no_net,
									new int[] { 10000 });
						} else {
							showMessage(e.getErrCodeMessage());
						}
					}

					public void handleSections(RespCommunitySections resp) {
						// The hint is hidden when it is the no-network one or rows already exist.
						if (loadingHelper != null
								&& (10000 == loadingHelper.getCurrentType() || sectionAdapter.getCount() > 0)) {
							loadingHelper.hide();
						}
						listView.onRefreshComplete();
						CommunitySections data = resp.getData();
						if (data != null) {
							// Stored for pull-ups as well, so each page moves the read position
							// forward.
							sections = data;
							switch (refreshMode) {
							case REFRESH_MODE_DOWN:
								// A fresh first page drops any no-more-data footer and re-enables
								// pull-up, then replaces the rows and the cache file.
								removeFooterView();
								listView.setMode(PullToRefreshBase.Mode.BOTH);
								sectionAdapter.replaceAll(data.getSections());
								StringUtils.saveObject(CommunitySectionListActivity.this, AllOnlineApp
										.getCommunityUser().getQuerycity()
										+ "section_list.dat", data);
								break;
							case REFRESH_MODE_UP:
								// An empty page means the end. The footer is added, and the next
								// pull-down removes it again.
								if (data.getSections().size() == 0) {
									listView.onRefreshComplete();
									FooterHelper.onNoMoreData(listView);
									((ListView) listView.getRefreshableView()).addFooterView(getFooterView());
								} else {
									sectionAdapter.appendAll(data.getSections());
								}
								break;
							default:
								break;
							}

						}
					}
				}));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Reuses one footer view while it is attached; removeFooterView clears it, so a new one is
	 * made after the next pull-down.
	 */
	private View getFooterView() {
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

	class SectionAdapter extends BaseAdapter {
		/**
		 * The adapter's own copy of the rows; replaceAll, prependAll and appendAll change it and
		 * then redraw.
		 */
		ArrayList<CommunitySection> sections = new ArrayList<CommunitySection>();
		LayoutInflater inflater = null;

		@Override
		public Object getItem(int position) {
			return getSection(position);
		}

		SectionAdapter(Context context, ArrayList<CommunitySection> sections) {
			if (sections != null)
				this.sections.addAll(sections);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void clear() {
			sections.clear();
			notifyDataSetChanged();
		}

		/**
		 * A null argument leaves the adapter empty.
		 */
		public void replaceAll(ArrayList<CommunitySection> sections) {
			this.sections.clear();
			if (sections != null)
				this.sections.addAll(sections);
			notifyDataSetChanged();
		}

		public void prependAll(ArrayList<CommunitySection> sections) {
			if (sections != null) {
				this.sections.addAll(0, sections);
				notifyDataSetChanged();
			}
		}

		public void appendAll(ArrayList<CommunitySection> sections) {
			if (sections != null) {
				this.sections.addAll(sections);
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			return sections != null ? sections.size() : 0;
		}

		public CommunitySection getSection(int position) {
			// Out-of-range positions, such as -1 from a header tap, yield null instead of
			// throwing.
			return (sections != null && position >= 0 && position < sections.size()) ? sections.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.item_platelist, null);
				holder.nameView = (TextView) convertView.findViewById(R.id.item_platelist_name);
				holder.topicCountView = (TextView) convertView.findViewById(R.id.item_platelist_topicnum);
				holder.imageView = (ImageView) convertView.findViewById(R.id.item_platelist_image);
				holder.dividerView = convertView.findViewById(R.id.viewline);
				// The holder is stored under the layout id as tag key, and the same key is read
				// back for recycled rows.
				convertView.setTag(R.layout.item_platelist, holder);
			} else {
				holder = (ViewHolder) convertView.getTag(R.layout.item_platelist);
			}

			CommunitySection entry = sections.get(position);
			if (entry != null) {
				holder.nameView.setText(entry.getName());
				holder.topicCountView.setText(String.valueOf(entry.getTopic_count()));
				// Glide shows the default section icon while the image loads and if it fails.
				if (!StringUtils.isEmpty(entry.getImg())) {
					Glide.with(CommunitySectionListActivity.this).load(entry.getImg())
							.placeholder(R.drawable.community_section_icon).error(R.drawable.community_section_icon)
							.into(holder.imageView);
				}
			}

			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.dividerView.getLayoutParams();
			// The thin separator is rounded up to whole pixels, so 0.5 px becomes 1 and the line
			// never disappears.
			lp.height = (int) Math.ceil(getResources().getDimension(R.dimen.seperator_thin));
			holder.dividerView.setLayoutParams(lp);
			return convertView;
		}

		private class ViewHolder {
			public TextView nameView;
			public TextView topicCountView;
			public ImageView imageView;
			public View dividerView;
		}
	}

}
