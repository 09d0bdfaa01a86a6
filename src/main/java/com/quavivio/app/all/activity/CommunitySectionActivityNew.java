/*
 * Shows one community section as a header with section info above a paged list of its topics, and
 * keeps that list current. onCreate reads the section and an optional topic from the Intent,
 * builds the views, then calls onRefresh. onRefresh requests the section and the first page of
 * topics together, and their responses feed onSectionLoaded and onTopicsLoaded. The `topics` and
 * `listItems` lists are filled in step and share the same topic objects; the adapter draws
 * `listItems`. Paging state (`loadType`, `pointer`, `cursorId`) is reset by cancelToast and then
 * advanced from each response's read position, while broadcasts from other screens edit items in
 * place.
 */
package com.quavivio.app.all.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.AppSession;
import com.quavivio.app.all.R;
import com.quavivio.app.all.adapter.CommunityTopicAdapter;
import com.quavivio.app.all.bean.CommunityAddTopic;
import com.quavivio.app.all.bean.CommunityMark;
import com.quavivio.app.all.bean.CommunityReadpos;
import com.quavivio.app.all.bean.CommunityTopicState;
import com.quavivio.app.all.bean.TopicUploadUtil;
import com.quavivio.app.all.widget.PopupMenu;
import com.quavivio.app.all.widget.SectionInfoView;
import com.quavivio.app.framework.util.PrefsUtil;
import com.quavivio.app.newbusiness.data.ApiClient;
import com.quavivio.app.newbusiness.data.ApiSubscriber;
import com.quavivio.app.newbusiness.data.ExceptionHandle;
import com.quavivio.app.newbusiness.data.RxSchedulers;
import com.quavivio.app.newbusiness.model.response.CommunitySection;
import com.quavivio.app.newbusiness.model.response.CommunityTopic;
import com.quavivio.app.newbusiness.model.response.CommunityTopics;
import com.quavivio.app.newbusiness.model.response.RespCommunitySection;
import com.quavivio.app.newbusiness.model.response.RespCommunityTopics;
import com.quavivio.app.newbusiness.ui.base.BaseActivityY;
import com.quavivio.app.newbusiness.ui.wallet.BindWechatActivity;
import com.quavivio.app.util.CommunityBroadcastUtils;
import com.quavivio.app.util.CommunityTopicListUtil;
import com.quavivio.app.util.HintView;
import com.quavivio.app.util.ListViewStyles;
import com.quavivio.app.util.SectionUtil;
import com.quavivio.app.util.StringUtils;
import com.quavivio.app.util.TopicAdapterHelper;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;
import com.zhy.view.StickyNavLayout;
import com.zhy.view.StickyNavLayout.OnRefreshListener;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Handles clicks on the back and more buttons, and is the refresh listener that StickyNavLayout
 * calls when the header is pulled.
 */
public class CommunitySectionActivityNew extends BaseActivityY implements OnClickListener, OnRefreshListener {

	/**
	 * Values for loadType: MODE_REFRESH makes onTopicsLoaded replace both lists, and
	 * MODE_LOAD_MORE makes it append to them.
	 */
	public static final int MODE_REFRESH = 0;
	public static final int MODE_LOAD_MORE = 1;
	public ImageView backView, moreView;
	public TextView titleView;
	public ProgressBar refreshIcon;
	/**
	 * Receives topic and user changes made on other screens and patches the visible list; it is
	 * unregistered in onDestroy.
	 */
	CommunityBroadcastUtils broadcastUtils;
	PopupMenu popupMenu;
	/**
	 * Time in milliseconds of the last accepted refresh; onRefresh ignores calls that come within
	 * 1000 ms of it.
	 */
	long lastRefreshTime;

	private StickyNavLayout stickyNavLayout;

	private CommunitySection section;
	private CommunityTopic topic;
	private String sectionId;

	private PullToRefreshListView topicListView;

	private CommunityTopicAdapter topicAdapter;
	private HintView hintHelper;
	private SectionInfoView sectionInfoView;
	
	/**
	 * Backing list of the adapter, edited in place, so every change must be followed by
	 * notifyDataSetChanged. Its first element may be a non-topic item, which addNewTopic allows
	 * for.
	 */
	private ArrayList<Object> listItems = new ArrayList<Object>();
	/**
	 * Holds only topics, in the same order as `listItems`; praise and comment counts, the empty
	 * state and insert positions are worked out from it.
	 */
	private ArrayList<CommunityTopic> topics = new ArrayList<CommunityTopic>();
	/**
	 * A value of -1 means no scroll is pending; mergeDraftTopics sets it and onTopicsLoaded uses
	 * it once.
	 */
	private int pendingScrollPosition = -1;
	/**
	 * 初始化
	 */
	private boolean skipNextResume = false;

	// loadType == 0 ,refresh
	// loadType == 1 ,load
	public int loadType = MODE_REFRESH;

	/**
	 * Read position returned by the server for the next page; 0 means the first page, and any
	 * other value is sent formatted with six decimals.
	 */
	public double pointer = 0;
	/**
	 * Id of the next page's cursor, also from the server; "0" marks the first page, like pointer
	 * 0.
	 */
	public String cursorId = "0";
	public int pageSize = 15;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onCreate already starts a full load, so the first onResume must not resync the lists.
		skipNextResume = true;
		setContentView(R.layout.community_section_layout_new);

		Intent intent = getIntent();
		if (intent != null) {
			section = (CommunitySection) intent.getSerializableExtra("sectionData");
			topic = (CommunityTopic) intent.getSerializableExtra("topicData");
			if (section != null) {
				sectionId = section.getId();
			}
		}
		// Without section data a blank section is used so later calls on it have an object to work
		// with; `sectionId` stays null.
		if (section == null) {
			section = new CommunitySection();
		}

		// Each branch edits `listItems` or `topics` and then redraws. Any exception, such as a
		// ClassCastException from an unexpected payload, is caught and dropped so that one
		// broadcast cannot stop the screen.
		broadcastUtils = new CommunityBroadcastUtils(this) {
			@Override
			public void onOperation(OpType type, OpObj obj, String id, Serializable data) {
				try {
					if (obj == OpObj.USER && type == OpType.MODIFY_USER_MARKER) {
						int relationValue = ((Integer) data).intValue();
						CommunityTopicListUtil.updateUserMarker(listItems, id, relationValue);
						topicAdapter.notifyDataSetChanged();
					}else if(obj == OpObj.TOPIC && type == OpType.DELETE_TOPIC){
						CommunityTopicListUtil.removeTopic(listItems, id);
						topicAdapter.notifyDataSetChanged();
					}else if(obj == OpObj.TOPIC && type == OpType.TOPIC_SENDED){
						// For a sent topic the id holds two comma-separated parts: "a,b" gives
						// local id a and network id b, with the creation time set to the current
						// epoch seconds. With fewer than two parts nothing changes except the
						// redraw.
						String[] parts = id.split(",");
						String topicId = null;
						if (parts.length >= 2) {
							String locNetId = parts[0];
							topicId = parts[1];
							long newCreateTime = System.currentTimeMillis()/1000;
							CommunityTopicListUtil.updateSentTopic(listItems, locNetId, topicId, newCreateTime);
						}
						topicAdapter.notifyDataSetChanged();
					}else if(obj == OpObj.TOPIC && type == OpType.TOPIC_SEND_FAILED){
						if (!StringUtils.isEmpty(id)) {
							CommunityTopicListUtil.setTopicState(listItems, id, CommunityTopicState.FAILED);
						}
						topicAdapter.notifyDataSetChanged();
					}else if(obj == OpObj.TOPIC && type == OpType.TOPIC_RESEND){
						if (!StringUtils.isEmpty(id))
							CommunityTopicListUtil.setTopicState(listItems, id, CommunityTopicState.RESENDING);
						topicAdapter.notifyDataSetChanged();
					}else if(obj == OpObj.TOPIC && type == OpType.TOPIC_SEND_FREQUENCY){
						if (!StringUtils.isEmpty(id)) {
							CommunityTopicListUtil.setTopicState(listItems, id, CommunityTopicState.FREQUENCY);
						}
						topicAdapter.notifyDataSetChanged();
					}else if(obj == OpObj.TOPIC && type == OpType.TOPIC_SEND_IMAGE_ERROR){
						if (!StringUtils.isEmpty(id)) {
							CommunityTopicListUtil.setTopicState(listItems, id, CommunityTopicState.IMAGE_ERROR);
						}
						topicAdapter.notifyDataSetChanged();
					}else if(obj == OpObj.TOPIC && type == OpType.UPDATE_TOPIC_PARISE_NUM){
						if (!StringUtils.isEmpty(id)) {
							CommunityTopic praiseTopic = (CommunityTopic)data;
							// Praise and comment counts are changed through `topics`; the objects
							// are the same ones held in `listItems`, so the adapter shows the
							// change.
							CommunityTopicListUtil.updatePraise(topics, id, praiseTopic.getPraisecount(), praiseTopic.getPraise_flag());
						}
						topicAdapter.notifyDataSetChanged();
					}else if(obj == OpObj.TOPIC && type == OpType.UPDATE_TOPIC_COMMENT_NUM){
						if (!StringUtils.isEmpty(id)) {
							int cnt = ((Integer)data).intValue();
							CommunityTopicListUtil.updateCommentCount(topics, id, cnt);
						}
						topicAdapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
	
				}
			}
		};
	
		
		// initViews must run first, since initPullToRefresh and the listener lines below use the
		// views it finds.
		initViews();
		initPullToRefresh();
		backView.setOnClickListener(this);
		if (section != null && section.getName() != null) {
			titleView.setText(section.getName());
		}
		updateButtons(section);
		updateSectionInfoView();

		// lastRefreshTime is still 0 here, so the 1000 ms check always passes and the first load
		// starts.
		onRefresh();
	}

	/**
	 * While refreshing, shows the spinner instead of the more button. Otherwise the more button
	 * shows only when the section has no city code or its code equals the user's query city, so a
	 * section from another city hides it.
	 */
	private void updateButtons(CommunitySection s) {
		if (refreshing) {
			refreshIcon.setVisibility(View.VISIBLE);
			moreView.setVisibility(View.GONE);
		} else {
			refreshIcon.setVisibility(View.GONE);
			if (s == null || s.getCitycode() == null || s.getCitycode().equals(AllOnlineApp.getCommunityUser().getQuerycity())) {
				moreView.setOnClickListener(this);
				moreView.setVisibility(View.VISIBLE);
			} else {
				moreView.setVisibility(View.GONE);
			}
		}

	}

	@Override
	public void finish() {
		// When the stored flag IS_STARTED_FROM_BOOT is true, TabActionActivity is brought to the
		// front before this screen closes.
		if (PrefsUtil.getBoolean("IS_STARTED_FROM_BOOT", false)) {
			Intent intent = new Intent();
			intent.setClass(this, TabActionActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			startActivity(intent);
		}

		super.finish();
	}

	private void initViews() {
		// find views
		View titleBarView = findViewById(R.id.community_section_titlebar);
		// The title bar starts transparent with its title hidden; StickyNavLayout gets both views
		// so it can change them while the header scrolls.
		titleBarView.setBackgroundColor(Color.TRANSPARENT);
		backView = (ImageView) findViewById(R.id.backView);
		moreView = (ImageView) findViewById(R.id.moreView);
		moreView.setImageResource(R.drawable.actionbar_to_topic);
		moreView.setVisibility(View.VISIBLE);
		titleView = (TextView) findViewById(R.id.titleTv);
		titleView.setText(getText(R.string.section_home));
		titleView.setVisibility(View.GONE);
		refreshIcon = (ProgressBar) findViewById(R.id.refreshIcon);

		// init views
		sectionInfoView = (SectionInfoView) findViewById(R.id.id_stickynavlayout_topview);
		topicListView = (PullToRefreshListView) findViewById(R.id.section_topic_list);
		topicAdapter = new CommunityTopicAdapter(this, listItems);
		topicListView.setAdapter(topicAdapter);
		// HintView shows the empty-list and no-network hints over the inner ListView.
		hintHelper = new HintView(this, topicListView.getRefreshableView());

		stickyNavLayout = (StickyNavLayout) findViewById(R.id.id_stickynavlayout_rootview);
		stickyNavLayout.setTitleView(titleBarView, titleView);
		stickyNavLayout.setOnRefreshListener(this);
		// The topic list is the inner scroll view, so the sticky header scrolls away before the
		// list itself scrolls.
		stickyNavLayout.setInnerScrollView(topicListView);

		popupMenu = new PopupMenu(this);
	}

	private void initPullToRefresh() {
		ListViewStyles.applyStyle(topicListView);
		// Only pull-up loads more here; refresh from the top comes through StickyNavLayout calling
		// onRefresh.
		topicListView.setMode(Mode.PULL_FROM_END);
		topicListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				cancelToast();
				reloadFirstPage(0);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// loadType is set before loading, but loadMoreTopics turns it back to refresh when
				// pointer is 0 or cursorId is "0".
				loadType = MODE_LOAD_MORE;
				loadMoreTopics();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (skipNextResume) {
			skipNextResume = false;
			return;
		}
		// After returning from another screen, the adapter is brought back in line with both lists
		// before the empty state is checked again.
		TopicAdapterHelper.syncTopics(topicAdapter, topics, listItems);
		TopicAdapterHelper.refreshTopics(topicAdapter, topics);
		updateEmptyState();
	}

	@Override
	public void onDestroy() {
		// Releases the adapter, unregisters the broadcast receiver (printing any failure) and
		// recycles the header's bitmaps.
		super.onDestroy();
		if (topicAdapter != null) {
			topicAdapter.release();
		}
		try {
			broadcastUtils.unregister();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (sectionInfoView != null) {
			sectionInfoView.recycleBitmaps();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backView:
			onBackPressed();
			break;
		case R.id.moreView:
			popupMenu.show(R.id.moreView);
			// The menu listener is set again on every click. Both choices open
			// CommunityAddTopicActivity with request code 1003, and the red-packet choice adds
			// new_topic_type 1.
			popupMenu.setOnMenuClickListener(new PopupMenu.PopupMenuListener() {
				@Override
				public void onClick(PopupMenu.MENUENUM num) {
					if (num == PopupMenu.MENUENUM.TOPIC) {
						Intent intent = new Intent(CommunitySectionActivityNew.this, CommunityAddTopicActivity.class);
						intent.putExtra("sectionData", section);
						intent.putExtra("from_section", true);
						startActivityForResult(intent, 1003);
					} else if (num == PopupMenu.MENUENUM.REDPACKET) {
						// 微信暂未绑定的时候，不弹出发送话题界面，直接跳转到绑定微信的界面
						boolean isWechatBound = isWechatBound();
						// If WeChat is not bound, the bind screen opens instead and no result
						// comes back to this screen.
						if (!isWechatBound) {
							Intent intent = new Intent(CommunitySectionActivityNew.this, BindWechatActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
							startActivity(intent);
						}else{
							Intent intent = new Intent(CommunitySectionActivityNew.this, CommunityAddTopicActivity.class);
							intent.putExtra("sectionData", section);
							intent.putExtra("from_section", true);
							intent.putExtra("new_topic_type", 1);
							startActivityForResult(intent, 1003);
						}
					}
				}
			});
			// The event is counted each time the menu opens, whatever is chosen from it.
			MobclickAgent.onEvent(this, "addtopic_from_section");
			break;
		default:
			break;
		}
	}

	private boolean isWechatBound() {
		return AllOnlineApp.getCommunityUser().isWechatBinded();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result of 1004 or RESULT_OK with topic data inserts that topic locally. The same
		// results without topic data reload the first page instead.
		if (requestCode == 1003 && (resultCode == 1004 || resultCode == RESULT_OK)) {
			if (data != null) {
				CommunityTopic topic = (CommunityTopic)data.getSerializableExtra("topicData");
				if (topic != null) {
					addNewTopic(topic);
					return;
				}
			}
			cancelToast();
			reloadFirstPage(0);
		}
	}

	/**
	 * Inserts a topic the user has just posted into both lists and scrolls to the top. Its place
	 * in `topics` comes from StringUtils.getInsertIndex, and `listItems` uses that index plus one
	 * when its first item is not a topic.
	 */
	public void addNewTopic(CommunityTopic topic) {
		if (topic == null) {
			return;
		}
		if (topic == null || topics == null)
			return;
		// 将本地的topicid，更新为网络id
		if (AllOnlineApp.topicLocNetIdMap != null && AllOnlineApp.topicLocNetIdMap.containsKey(topic.getId())
				&& !StringUtils.isBlank(AllOnlineApp.topicLocNetIdMap.get(topic.getId()))) {
			// If the upload has already finished, the local id is swapped for the network id and
			// the topic is marked sent, with both times set to the current epoch seconds as
			// strings.
			topic.setId(AllOnlineApp.topicLocNetIdMap.get(topic.getId()));
			topic.setAddTopic(false);
			topic.setTopicState(CommunityTopicState.SUCCESS);
			topic.setCreate_time(System.currentTimeMillis() / 1000 + "");
			topic.setDisplay_time(System.currentTimeMillis() / 1000 + "");
		}
		int insertPosition = StringUtils.getInsertIndex(topics);
		topics.add(insertPosition, topic);
		if (listItems != null) {
			int size = listItems.size();
			int topInsertedPosition = 0;
			if (size > 0 && !(listItems.get(0) instanceof CommunityTopic)) {
				topInsertedPosition = 1;
			}
			// For example, with index 2 and a non-topic first item the topic goes to list index 3,
			// but only when `listItems` holds at least 3 items; otherwise it is left out of the
			// adapter list.
			if (size >= insertPosition + topInsertedPosition) {
				listItems.add(insertPosition + topInsertedPosition, topic);
			}
		}
		if (topicAdapter != null) {
			topicAdapter.notifyDataSetChanged();
			ListView refView = topicListView.getRefreshableView();
			refView.setSelection(0);
		}
	}

	/**
	 * Resets paging to the first page: refresh mode, pointer 0 and cursor "0". It must run before
	 * a first-page load so the response replaces the lists.
	 */
	public void cancelToast() {
		loadType = MODE_REFRESH;
		pointer = 0;
		cursorId = "0";
	}

	/**
	 * Sends the section and topic requests without waiting between them. The section response
	 * clears `refreshing`, while the topic response only stops the list's pull spinner.
	 */
	public void reloadFirstPage(int type) {
		loadSection();
		loadMoreTopics();
	}

	private void loadSection() {
		// The subscription is registered through addDisposable. Success and failure both call
		// onRefreshCompleted so the refresh spinner always stops.
		addDisposable(ApiClient.getInstance()
						.getSection(AppSession.getInstance().getToken(), sectionId,
								SectionUtil.getRequestParam(section))
						.compose(RxSchedulers.applySchedulers())
						.compose(RxSchedulers.handleResponse())
						.subscribeWith(new ApiSubscriber(this) {
							@Override
							public void onNext(Object t) {
								onSectionResponse((RespCommunitySection) t);
							}

							public void onSectionResponse(RespCommunitySection s) {
								CommunitySectionActivityNew.this.onRefreshCompleted();
								onSectionLoaded(s.getData());
							}

							@Override
							public void onFailure(ExceptionHandle.ResponeThrowable e) {
								CommunitySectionActivityNew.this.onRefreshCompleted();
								showMessage(e.getErrCodeMessage());
							}

						}));
	}

	public void loadMoreTopics() {
		// With either marker still at its start value the call is a first-page load. For example,
		// a pull-up before any successful load finds pointer 0 and replaces the list instead of
		// appending.
		if ("0".equals(cursorId) || pointer == 0) {
			cancelToast();
		}
		addDisposable(ApiClient.getInstance()
						.getTopics(AppSession.getInstance().getToken(),
								sectionId,
								SectionUtil.getRequestParam(section),
								pointer == 0 ? "0"
										: StringUtils.formatDouble(pointer, 6),
								cursorId, pageSize, "GOOGLE")
						.compose(RxSchedulers.applySchedulers())
						.compose(RxSchedulers.handleResponse())
						.subscribeWith(new ApiSubscriber(this) {
							@Override
							public void onNext(Object t) {
								onTopicsResponse((RespCommunityTopics) t);
							}

							public void onTopicsResponse(RespCommunityTopics o) {
								topicListView.onRefreshComplete();
								onTopicsLoaded(o.getData());
							}

							@Override
							public void onFailure(ExceptionHandle.ResponeThrowable e) {
								topicListView.onRefreshComplete();
								CommunitySectionActivityNew.this.onRefreshCompleted();
								// An adapter with one item or fewer counts as empty, so the
								// no-network hint fills the screen; with more content only the
								// error message is shown.
								if (topicAdapter.getCount() <= 1) {
									hintHelper.showHint(
											R.drawable.icon_hint_no_net,
											R.string.hint_no_net,
											new int[] { 10000 });
								} else {
									showMessage(e.getErrCodeMessage());
								}
							}

						}));
	}

	private void updateSectionInfoView() {
		sectionInfoView.setSection(section);
	}

	private void onSectionLoaded(CommunitySection section) {
		// A null response leaves the current section and header unchanged.
		if (section != null) {
			this.section = section;
			if (this.section != null && this.section.getName() != null) {
				titleView.setText(this.section.getName());
			}
			updateButtons(this.section);
			updateSectionInfoView();
		}
	}

	public void onTopicsLoaded(CommunityTopics o) {
		if (o != null) {
			CommunityReadpos readpos = o.getReadpos();
			// The response's read position becomes the cursor for the next loadMoreTopics call.
			pointer = readpos.getPointer();
			cursorId = readpos.getId();

			ArrayList<CommunityTopic> list = o.getTopics();
			if (list == null) {
				list = new ArrayList<CommunityTopic>();
			}

			// A refresh clears both lists, adds the user's pending drafts and removes the
			// end-of-list footer so paging can resume.
			if (loadType == MODE_REFRESH) {
				listItems.clear();
				topics.clear();
				list = mergeDraftTopics(list);
				removeFooterView3();
			} else if (loadType == MODE_LOAD_MORE) {
				// An empty next page marks the end: pull-up is turned off and the footer is added,
				// which also stops updateEmptyState from turning pull-up back on.
				if (list.size() == 0) {
					topicListView.setMode(Mode.DISABLED);
					topicListView.getRefreshableView().addFooterView(
							getFooterView());
				}
			}
			topics.addAll(list);
			listItems.addAll(list);
			topicAdapter.notifyDataSetChanged();

			if (loadType == MODE_REFRESH) {
				updateEmptyState();
			}
			
			// The pending position is applied once, after the new items are in the adapter, and
			// then cleared.
			if (pendingScrollPosition >= 0) {
				try {
					topicListView.getRefreshableView().setSelection(pendingScrollPosition);
				} catch (Exception e) {
				}
				pendingScrollPosition = -1;
			}
		}
	}


	/**
	 * With no topics, paging is turned off and the empty hint is shown. Otherwise the hint is
	 * hidden, and pull-up comes back only while no end footer is attached.
	 */
	private void updateEmptyState() {
		if (hintHelper != null) {
			if (topics.size() == 0) {
				topicListView.setMode(Mode.DISABLED);
				hintHelper.showHint(R.drawable.icon_hint_no_topic, R.string.hint_no_topic);
			} else {
				hintHelper.hide();
				if (footerView == null) {
					topicListView.setMode(Mode.PULL_FROM_END);
				}
			}
		}
	}	
	 
	// 将待上传的话题列表添加到当前的话题列表中
	private ArrayList<CommunityTopic> mergeDraftTopics(ArrayList<CommunityTopic> list){
		// Keeps only drafts by the current user with the same city code and section id. Each is
		// inserted at the same index, so later drafts end up before earlier ones: with index 1 and
		// drafts A then B, the list becomes x, B, A. A draft that throws is skipped.
		try {
			ArrayList<CommunityAddTopic> addTopics = TopicUploadUtil
					.getInstance().getTopics();
			int index = StringUtils.getInsertIndex(list); 
			if (addTopics != null && addTopics.size() > 0) {
				for (int i = 0; i < addTopics.size(); i++) {
					try {
						CommunityAddTopic item = addTopics.get(i);
						//当前用户发布的
						if (!AllOnlineApp.getCommunityUser().getUid()
								.equals(item.getUser().getUid()))
							continue;
						//所属城市
						if (!section.getCitycode().equals(item.getCitycode()))
							continue;
						//所属板块
						if (!item.getSection().getId()
								.equals(sectionId))
							continue;
						list.add(index, item.getTopic());
					} catch (Exception e) {
					}
				}
			}
			//首次加载且启动时带有话题数据，记录要滚动到的位置
			if (getIntent() != null && getIntent().getSerializableExtra("topicData") != null && firstLoad) {
				// Only the first load of a screen opened with topic data records this scroll
				// target; firstLoad is cleared after the first merge either way.
				pendingScrollPosition = index;
			} 
			firstLoad = false;
		} catch (Exception e) {
		}
		return list;
	}

	/**
	 * Non-null exactly while the end footer is attached; updateEmptyState reads it as the "no more
	 * pages" flag.
	 */
	private View footerView;
	private boolean firstLoad = true;

	private View getFooterView() {
		// Creates the footer once and reuses it until removeFooterView3 clears it.
		if (footerView == null) {
			footerView = HintView.createFooterView(this);
		}
		return footerView;
	}

	private void removeFooterView3() {
		if (footerView != null) {
			topicListView.getRefreshableView().removeFooterView(footerView);
			// Clearing the field lets updateEmptyState turn pull-up back on and makes the next
			// end-of-list build a new footer.
			footerView = null;
		}
	}
	
	/**
	 * 收到带有话题数据的新Intent时，插入该话题并滚动到相应位置
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		// Inserts the topic right after the leading pinned topics, at the same index in both
		// lists; unlike addNewTopic there is no shift for a non-topic first item. The id is mapped
		// after insertion, and because it is the same object the list shows the mapped values.
		super.onNewIntent(intent);
		if (intent == null) {
			return;
		}
		CommunityTopic topicTmp = null;
		try {
			topicTmp = (CommunityTopic) intent.getSerializableExtra("topicData");
		} catch (Exception e) {
		}
		if (topicTmp == null || topics == null) {
			return;
		}
		// For example, topics pinned, pinned, normal give position 2.
		int position = getTopStickCount();
		if (topics != null && topics.size() >= position) {
			topics.add(position, topicTmp);
		}
		if (listItems != null && listItems.size() >= position) {
			listItems.add(position, topicTmp);
		}
		updateEmptyState();
		// 将本地的topicid，更新为网络id
		if (AllOnlineApp.topicLocNetIdMap != null && AllOnlineApp.topicLocNetIdMap.containsKey(topicTmp.getId())
				&& !StringUtils.isBlank(AllOnlineApp.topicLocNetIdMap.get(topicTmp.getId()))) {
			topicTmp.setId(AllOnlineApp.topicLocNetIdMap.get(topicTmp.getId()));
			topicTmp.setAddTopic(false);
			topicTmp.setTopicState(CommunityTopicState.SUCCESS);
			topicTmp.setCreate_time(System.currentTimeMillis() / 1000 + "");
			topicTmp.setDisplay_time(System.currentTimeMillis() / 1000 + "");
		}
		if (topicAdapter != null) {
			topicAdapter.notifyDataSetChanged();
			try {
				ListView refView = topicListView.getRefreshableView();
				// Scrolls to the row at position plus one; any failure while selecting is ignored.
				refView.setSelection(position + 1);
			} catch (Exception e) {
			}
		}
	}
	
	// 返回列表开头置顶话题的数量；遇到空项或全部为置顶时返回0
	private int getTopStickCount() {
		int count = 0;
		if (topics == null || topics.size() == 0) {
			return count;
		}
		for (int i = 0; i < topics.size(); i++) {
			CommunityTopic topic = topics.get(i);
			if (topic == null) {
				return 0;
			}
			
			CommunityMark mark = topic.getMark();
			if(mark != null && mark.isTop()) {
				count++;
			} else {
				// For example, pinned, normal, pinned stops at the second item and returns 1.
				return count;
			}
		}
		return 0;
	}
	
	/**
	 * True from an accepted onRefresh until onRefreshCompleted; it blocks overlapping refreshes
	 * and switches updateButtons to the spinner.
	 */
	public boolean refreshing = false;

	@Override
	public void onRefresh() {
		long now = System.currentTimeMillis();
		// A second pull 800 ms after the last accepted one is ignored even if that one has
		// finished, because of the 1000 ms gap.
		if (!refreshing && now - lastRefreshTime > 1000) {
			refreshing = true;
			updateButtons(section);
			cancelToast();
			reloadFirstPage(MODE_REFRESH);
			lastRefreshTime = now;
		}
	}
	
	@Override
	public void onRefreshCompleted() {
		// Called by the section request on success or failure and by a failed topic request, so
		// the refresh flag and buttons go back to normal either way.
		refreshing = false;
		updateButtons(section);
	}
}
