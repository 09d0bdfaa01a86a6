/*
 * Shows one community activity's details, loaded by activityId from ActivityService, in a list
 * with a sign-up button and a cost line below it. onCreate registers this screen as a service
 * callback and calls cancelToast, which shows the loading view and sends the detail request.
 * callback matches the answer by requestId and API code 2561 and passes the detail to showDetail.
 * showDetail fills the adapter, picks the button text and colour from status and signed, and
 * formats the price. The static needsRefresh flag, set when the user leaves for their own activity
 * list, makes onResume reload the detail; onDestroy unregisters the callback and resets the flag.
 */
package com.quavivio.app.all.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.R;
import com.quavivio.app.all.adapter.ActivityDetailAdapter;
import com.quavivio.app.all.bean.ActPrice;
import com.quavivio.app.all.bean.CommunityActDetail;
import com.quavivio.app.all.bean.CommunityShare;
import com.quavivio.app.all.service.ActivityService;
import com.quavivio.app.all.share.UmengShareUtils;
import com.quavivio.app.all.ui.countdown.CountdownBuilder;
import com.quavivio.app.all.widget.LoadingView;
import com.quavivio.app.framework.app.Result;
import com.quavivio.app.framework.util.PrefsUtil;
import com.quavivio.app.newbusiness.ui.base.BaseActivityY;
import com.quavivio.app.newbusiness.ui.community.ActRegister2Activity;
import com.quavivio.app.util.BitmapUtils;
import com.quavivio.app.util.HintView;
import com.quavivio.app.util.ShareHelper;
import com.quavivio.app.util.StringUtils;

public class CommActDetailActivity extends BaseActivityY implements
		View.OnClickListener, ActivityService.RequestCallback {

	private ListView listView = null;
	private TextView signButton = null;
	private TextView costText = null;
	/**
	 * Read from the activityId extra; stays 0 when the extra is missing.
	 */
	private int activityId = 0;
	/**
	 * Id of the latest detail request; detail answers carrying any other id are not shown.
	 */
	private int requestId = -1;
	private ActivityService activityService = null;
	private ActivityDetailAdapter adapter = null;
	private CommunityActDetail detail = null;
	private HintView statusView;
	private LoadingView loadingDialog = null;
	/**
	 * Caches the share image loaded from the detail's share info; shareActivity uses a default
	 * bitmap while the cache is empty.
	 */
	private ShareHelper shareCache = null;
	/**
	 * Request code that makes onActivityResult reload the detail.
	 */
	private final int requestCode = 10;
	private View rootView = null;

	/**
	 * Static, so all instances share it. It is set before opening MyActivityActivity and cleared
	 * after the reload in onResume or in onDestroy.
	 */
	public static boolean needsRefresh = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getIntent() != null) {
			activityId = getIntent().getIntExtra("activityId", 0);
		}

		// The inflated root is kept because every ActivityDetailAdapter is built with it.
		rootView = LayoutInflater.from(this).inflate(
				R.layout.activity_comm_act_detail, null);
		setContentView(rootView);
		initViews();
		shareCache = new ShareHelper();
		activityService = ActivityService.getInstance((Context) this);
		// Paired with removeCallback in onDestroy.
		activityService.addCallback((ActivityService.RequestCallback) this);
		// Shows the loading view and sends the first detail request.
		cancelToast();
	}

	@Override
	protected void onDestroy() {
		// Cleanup errors are only printed, so needsRefresh is still reset and super.onDestroy
		// still runs.
		try {
			if (activityService != null)
				activityService.removeCallback(this);
			if (adapter != null)
				adapter.release();
			if (shareCache != null) {
				shareCache.release();
				shareCache = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		needsRefresh = false;
		super.onDestroy();
	}

	@Override
	public void finish() {
		// When the app was started from boot, the tab screen is brought to the front before this
		// screen closes.
		if (PrefsUtil.getBoolean("IS_STARTED_FROM_BOOT", false)) {
			Intent intent = new Intent();
			intent.setClass(this, TabActionActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			startActivity(intent);
		}
		super.finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		listView.setHeaderDividersEnabled(false);
		listView.setFooterDividersEnabled(false);
		// Reloads once after the user returns from the screen opened for an activity they had
		// already signed up for.
		if (activityService != null && needsRefresh) {
			refresh();
			needsRefresh = false;
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		rebuildAdapterForVivo();
	}
	
	private void rebuildAdapterForVivo() {
		String manufacturer = Build.MANUFACTURER;
		// The adapter is rebuilt with the same detail after a restart, but only on devices whose
		// manufacturer name contains vivo (in any case) and only once a detail has been loaded.
		if (!TextUtils.isEmpty(manufacturer)
				&& manufacturer.toLowerCase().contains("vivo")
				&& adapter != null && detail != null) {
			adapter = new ActivityDetailAdapter(this, detail, rootView);
			listView.setAdapter(adapter);
		}
	}

	/**
	 * Initialize the views
	 */
	private void initViews() {
		listView = (ListView) findViewById(R.id.listInnerscrollview);
		findViewById(R.id.actionbar_left).setOnClickListener(this);
		findViewById(R.id.textViewComment).setOnClickListener(this);
		signButton = (TextView) findViewById(R.id.textViewSign);
		signButton.setOnClickListener(this);
		costText = (TextView) findViewById(R.id.textViewCostAll);
		((TextView) findViewById(R.id.actionbar_title))
				.setText(R.string.activity_detail);
		ImageView rightView = (ImageView) findViewById(R.id.actionbar_right);
		rightView.setOnClickListener(this);
		rightView.setImageResource(R.drawable.actionbar_share);
		rightView.setVisibility(View.VISIBLE);

		// Starts with an adapter holding no detail, so the list has an adapter before the first
		// answer; updateAdapter later gives it the detail.
		adapter = new ActivityDetailAdapter(this, null, rootView);
		listView.setAdapter(adapter);
		statusView = new HintView(this, listView);
		loadingDialog = new LoadingView(this, 4);
	}

	/**
	 * Use the callback to refresh
	 */
	private void refresh() {
		requestDetail();
	}

	private void requestDetail() {
		if (activityService != null) {
			// The ticket stays null when there is no community user or its ticket is empty; the
			// request is still sent.
			String ticket = null;
			if (AllOnlineApp.getCommunityUser() != null
					&& !StringUtils.isEmpty(AllOnlineApp.getCommunityUser()
							.getTicket())) {
				ticket = AllOnlineApp.getCommunityUser().getTicket();
			}
			requestId = activityService.requestActDetail(hashCode(), ticket,
					activityId);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.actionbar_left:
			finish();
			break;
		case R.id.actionbar_right:
			shareActivity();
			break;
		case R.id.textViewSign:
			// Not logged in: a community login is sent if an access token exists, the user is sent
			// to login, and nothing else happens on this click.
			if (!StringUtils.isLogin()) {
				if (AllOnlineApp.sToken != null) {
					activityService.loginCommunity(hashCode(),
							AllOnlineApp.sToken.access_token,
							AllOnlineApp.channelId(this),
							AllOnlineApp.sToken.name);
				}
				Toast.makeText(this, R.string.no_login, Toast.LENGTH_SHORT)
						.show();
				StringUtils.goLogin(this);
				return;
			}
			if (detail != null) {
				// Already signed up: opens the user's activity list and marks this detail for
				// reload on return.
				if (detail.getSigned() == 1) {
					needsRefresh = true;
					startActivity(new Intent(this, MyActivityActivity.class));
					return;
				}

				// Registration opens only for status 3; ActRegister2Activity is used when the
				// detail has any display fields, ActRegisterActivity otherwise.
				if (detail.getStatus() == 3) {
					Intent intent = null;
					if (detail.getDisplay() != null
							&& detail.getDisplay().size() > 0) {
						intent = new Intent(this, ActRegister2Activity.class);
					} else {
						intent = new Intent(this, ActRegisterActivity.class);
					}
					intent.putExtra("act_detailinfo", detail);
					startActivity(intent);
				}
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == this.requestCode) {
			// Refresh the activity
			refresh();
		}
	}

	/**
	 * A failure to show the loading view is swallowed so that the request is still sent.
	 */
	public void cancelToast() {
		try {
			loadingDialog.show();
		} catch (Exception e) {
		}
		refresh();
	}

	@Override
	public void callback(int id, Result result) {
		if (loadingDialog != null) {
			if (loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
		}

		if (statusView != null) {
			// The status hint is hidden when it is the no-network hint tagged 10000 or when no
			// detail has been shown yet.
			if (10000 == statusView.getCurrentType() || detail == null) {
				statusView.hide();
			}
		}

		try {
			// A network failure (-10) is handled for any request id. An empty list gets the
			// no-network hint tagged 10000 and a load-fail button text; a filled list keeps its
			// data and gets a toast.
			if (result.statusCode == -10) {
				if (adapter == null || adapter.getCount() == 0) {
					statusView.showHint(R.drawable.icon_hint_no_net,
							R.string.hint_no_net,
							new int[] { 10000 });
					signButton.setText(R.string.load_fail);
				} else {
					Toast.makeText(this, R.string.network_error,
							Toast.LENGTH_SHORT).show();
				}
			} else if (requestId == id
					&& result.apiCode == 2561) {
				// Only the answer to the latest detail request with API code 2561 reaches here. On
				// failure with nothing shown, a hint with a retry that reloads appears; with data
				// shown, a toast appends the server message.
				if (result.success && result.mResult != null) {
					if (result.mResult instanceof CommunityActDetail) {
						showDetail((CommunityActDetail) result.mResult);
					}
				} else {
					if (adapter == null || adapter.getCount() == 0) {
						statusView.show(R.drawable.hint_noconetent,
								R.string.hint_no_content, retryClickListener, new int[0]);
					} else
						Toast.makeText(
								this,
								getString(R.string.act_data_error)
										+ result.msg, Toast.LENGTH_SHORT)
								.show();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	View.OnClickListener retryClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			refresh();
		}
	};

	private void showDetail(CommunityActDetail detailinfo) {
		detail = detailinfo;
		if (detail == null) {
			statusView.show(R.drawable.hint_noconetent,
					R.string.hint_no_content, retryClickListener, new int[0]);
		} else {
			statusView.hide();
			// The share image is loaded only once, while the cache still has no bitmap.
			if (detail.getShare() != null && shareCache.getBitmap() == null) {
				shareCache.loadBitmap(CommActDetailActivity.this,
						detailinfo.getShare());
			}

			updateAdapter(detailinfo);

			int signed = detailinfo.getSigned();
			int status = detailinfo.getStatus();
			int legal = R.color.register_blue;
			int statusString = R.string.register_now;
			// Status 0 or 4 shows the finished text in gray, even for signed users; otherwise a
			// signed user sees the edit text in blue. For unsigned users, 2 (full) and 1 (stopped)
			// are gray, 3 (register now) and 5 (waiting) are blue, and any other status shows an
			// error text in gray.
			if (status == 0 || detailinfo.getStatus() == 4) {
				statusString = R.string.register_finished;
				legal = R.color.register_gray;
			} else {
				if (signed == 1) {
					statusString = R.string.registered_edit;
				} else {
					if (status == 2) {
						statusString = R.string.register_full;
						legal = R.color.register_gray;
					} else if (status == 1) {
						statusString = R.string.register_stop;
						legal = R.color.register_gray;
					} else if (status == 3) {
						statusString = R.string.register_now;
					} else if (status == 5) {
						statusString = R.string.register_wait;
					} else {
						statusString = R.string.register_error;
						legal = R.color.register_gray;
					}
				}
			}
			// Update the bottom
			signButton.setBackgroundColor(getResources().getColor(legal));
			// Status 5 replaces the button text with a countdown to opentime.
			if (status == 5) {
				signButton.setTextSize(12);
				
				// opentime is compared with the current time in seconds, and the difference is
				// turned into milliseconds; an opentime 90 seconds ahead gives 90 × 1000 = 90000.
				Long countDownTime = (detailinfo.getOpentime() - (System.currentTimeMillis() / 1000)) * 1000L;
				 final CountdownBuilder builder = CountdownBuilder.create(0, this, signButton, countDownTime, "", 
							R.drawable.timer_shape2,detailinfo);
				 builder.setPadding(10,24,10,24).setTextColor(Color.WHITE)  
				.setTextSize(36).setTimeTextColor(Color.WHITE).start();
				
			} else {
				signButton.setPadding(15, 5, 15, 5);
				signButton.setText(statusString);
			}

			// Update the cost
			ActPrice price = detailinfo.getPrice();
			if (price != null) {
				if (price.getType() == 1) { // Show the fixed price
					// Type 1 shows the fixed price, or the free text when it is 0 or less.
					int money = price.getFixed_price();
					if (money > 0) {
						String m = StringUtils
								.formatPrice(this, money, 2);
						SpannableStringBuilder style = new SpannableStringBuilder(
								m);
						int end = m.length();
						// The enlarged span runs from index 1 up to the decimal point, or to the
						// end when there is none; for m = "¥12.50", end is 3 and "12" is enlarged.
						if (m.contains("."))
							end = m.indexOf(".");
						style.setSpan(
								new AbsoluteSizeSpan(
										getResources()
												.getDimensionPixelSize(
														R.dimen.text_num)), 1,
								end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						costText.setText(style);
					} else {
						costText.setText(R.string.free);
					}
				} else if (price.getType() == 2) {
					// Type 2 formats a price rule and enlarges it the same way as a fixed price.
					String m = StringUtils.formatPriceRule(this,
							price.getPrice_rule());
					SpannableStringBuilder style = new SpannableStringBuilder(m);
					int end = m.length();
					if (m.contains("."))
						end = m.indexOf(".");
					style.setSpan(
							new AbsoluteSizeSpan(getResources()
									.getDimensionPixelSize(R.dimen.text_num)),
							1, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					costText.setText(style);
				} else if (price.getType() == 0) {
					// Offline
					costText.setText(R.string.pay_offline);
				} else if (price.getType() == 3) {
					// Type 3 also shows free; unknown types and a missing price clear the cost
					// text.
					costText.setText(R.string.free);
				} else {
					// Other
					costText.setText("");
				}
			} else {
				costText.setText("");
			}
		}
	}

	private void updateAdapter(CommunityActDetail info) {
		// The adapter is created on first use; otherwise it is reused and notified that its detail
		// changed.
		if (adapter == null) {
			adapter = new ActivityDetailAdapter(this, info, rootView);
			listView.setAdapter(adapter);
		} else {
			adapter.setDetail(info);
			adapter.notifyDataSetChanged();
		}
	}

	private void shareActivity() {
		CommunityShare share = null;
		boolean success = false;
		Bitmap bitmap = null;

		if (detail != null && (share = detail.getShare()) != null) {
			bitmap = shareCache.getBitmap();
			// A missing or recycled cached bitmap is replaced by the default one so that sharing
			// can still proceed.
			if (bitmap == null || bitmap.isRecycled()) {
				bitmap = BitmapUtils.getDefaultBitmap(this);
			}

			success = UmengShareUtils.share(this, share, bitmap);
		}

		// The failure toast also covers a detail that has no share info.
		if (!success) {
			Toast.makeText(this, R.string.share_failed, Toast.LENGTH_SHORT)
					.show();
		}

	}
}
