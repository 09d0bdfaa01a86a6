/*
 * Shows a topic list for one tab and builds the adapter's row list `items` from cached or fetched
 * topics; on tab 0 the ad list becomes an extra first row. On create it restores the cached first
 * page and registers a broadcast listener. That listener patches topics in place when they are
 * sent, fail, are deleted, or get new praise or comment counts. Fetched pages come through the
 * base callback and are turned into rows by onDataLoaded. insertTopic pushes a locally created
 * topic into both lists.
 */
package com.quavivio.app.all.community;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.adapter.SquareTopicAdapter;
import com.quavivio.app.all.bean.CommunityTopicState;
import com.quavivio.app.newbusiness.model.response.CommunityTopic;
import com.quavivio.app.util.CommunityBroadcastUtils;
import com.quavivio.app.util.CommunityTopicListUtil;
import com.quavivio.app.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;

public class SquareFragment extends TopicListFragment {

	/**
	 * Set in onCreate and cleared by the first onResume, so the first resume keeps the cached rows
	 * without touching the empty hint.
	 */
	private boolean created = false;
	/**
	 * One-shot flag, consumed by the next onDataLoaded that reuses an existing adapter.
	 */
	boolean scrollToTop = false;
	private CommunityBroadcastUtils broadcastUtils;

	public SquareFragment() {

	}

	public SquareFragment(int tabType) {
		this.tabType = tabType;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		created = true;

		loadCache(getCacheFileName());

		// The whole ad list is added as a single row, so on tab 0 items looks like [adList, topic,
		// topic, ...]; later code relies on this by checking whether items.get(0) is a
		// CommunityTopic.
		if (getTabType() == 0 && AllOnlineApp.advers != null && AllOnlineApp.advers.size() > 0) {
			items.add(AllOnlineApp.advers);
		}
		items.addAll(topicList);
		// Each branch edits the shared lists and then refreshes the adapter. Marker, praise and
		// comment updates go to topicList, while delete, send and state changes go to items; items
		// holds the same topic objects that were added from topicList.
		broadcastUtils = new CommunityBroadcastUtils(getActivity()){
			@Override
			public void onOperation(OpType type, OpObj obj, String id, Serializable param) {
				try {

					if (obj == OpObj.USER && type == OpType.MODIFY_USER_MARKER) {
						int result = ((Integer)param).intValue();
						CommunityTopicListUtil.updateUserMarker(topicList,id,result);
						adapter.notifyDataSetChanged();
					}

					else if(obj == OpObj.TOPIC && type == OpType.DELETE_TOPIC){
						CommunityTopicListUtil.removeTopic(items,id);
						adapter.notifyDataSetChanged();

					}
					else if(obj == OpObj.TOPIC && type == OpType.TOPIC_SENDED){
						// The id for a sent topic carries two comma-separated values; both are
						// passed on only when at least two parts exist, and the timestamp is in
						// seconds.
						String array[] = id.split(",");
						if (array.length >= 2) {
							CommunityTopicListUtil.updateSentTopic(items,array[0],array[1],System.currentTimeMillis()/1000);
						}
						adapter.notifyDataSetChanged();
					}
					else if(obj == OpObj.TOPIC && type == OpType.TOPIC_SEND_FAILED){
						// A blank id skips the state change but the adapter is still refreshed.
						if(!StringUtils.isBlank(id)) {
							CommunityTopicListUtil.setTopicState(items,id, CommunityTopicState.FAILED);
						}
						adapter.notifyDataSetChanged();
					}
					else if(obj == OpObj.TOPIC && type == OpType.TOPIC_RESEND){
						if(!StringUtils.isBlank(id)) {
							CommunityTopicListUtil.setTopicState(items,id, CommunityTopicState.RESENDING);
						}
						adapter.notifyDataSetChanged();
					}
					else if(obj == OpObj.TOPIC && type == OpType.TOPIC_SEND_FREQUENCY){
						if(!StringUtils.isBlank(id)) {
							CommunityTopicListUtil.setTopicState(items,id, CommunityTopicState.FREQUENCY);
						}
						adapter.notifyDataSetChanged();
					}
					else if(obj == OpObj.TOPIC && type == OpType.TOPIC_SEND_IMAGE_ERROR){
						if(!StringUtils.isBlank(id)) {
							CommunityTopicListUtil.setTopicState(items,id, CommunityTopicState.IMAGE_ERROR);
						}
						adapter.notifyDataSetChanged();
					}
					else if(obj == OpObj.TOPIC && type == OpType.UPDATE_TOPIC_PARISE_NUM){
						if(!StringUtils.isBlank(id)) {
							CommunityTopic topic = (CommunityTopic)param;
							CommunityTopicListUtil.updatePraise(topicList,id,topic.getPraisecount(),topic.getPraise_flag());
						}
						adapter.notifyDataSetChanged();
					}
					else if(obj == OpObj.TOPIC && type == OpType.UPDATE_TOPIC_COMMENT_NUM){
						if(!StringUtils.isBlank(id)) {
							CommunityTopicListUtil.updateCommentCount(topicList,id,((Integer)param).intValue());
						}
						adapter.notifyDataSetChanged();
					}


				}catch (Exception ex){

				}


			}
		};
	}

	@Override
	public void loadCache(String cacheName) {
		// The argument is ignored and the name is rebuilt from the current query city and user
		// key, so resetAndLoad's null still finds the right file.
		super.loadCache(getCacheFileName());
	}

	public String getCacheFileName() {
		return AllOnlineApp.getCommunityUser().getQuerycity()  + "_" + StringUtils.getCacheUserKey() + "_square_topics.dat";
	}

	@Override
	public void saveCache(Object obj) {
		// Only pull-down results are written, so the cache holds a first page rather than an
		// appended later page.
		if (loadDirection == MODE_PULL_DOWN && obj != null) {
			StringUtils.saveObject(context, getCacheFileName(), obj);
		}
	}

	@Override
	public void onDestroy() {
		try{
			broadcastUtils.unregister();
		}catch (Exception ex){
			ex.printStackTrace();
		}

		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// A new adapter is bound each time the view is created, over the same items list, so rows
		// survive a view rebuild.
		adapter = new SquareTopicAdapter(getActivity(), items, getTabType() == 0);
		setAdapter(adapter);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (created) {
			// 第一次来得到缓存数据，新数据还没有，保留隐藏前面的数据，加载完后会自己调用showEmptyHint()
			created = false;
		} else {
			//显示或隐藏缺省提醒内容
				showEmptyHint();
		}

		// Only the tab 0 adapter, the one built with the ad row enabled, is resumed and paused.
		if (getTabType() == 0 && adapter != null) {
			adapter.resume();
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
	}

	@Override
	public void onPause() {

		super.onPause();
		if (getTabType() == 0 && adapter != null) {
			adapter.pause();
		}
	}
	@Override
    public void onDataLoaded(Object data) {
		if (data != null && data instanceof ArrayList) {
			// Results that arrive after the activity is gone or finishing are dropped.
			if (getActivity() == null || getActivity().isFinishing()) {
				return;
			}
			topicList = (ArrayList<CommunityTopic>) data;
			// On tab 0 a leading non-topic row (the ad list) is kept and the new topics are added
			// after it; for example [ads, t1, t2] with new topics [t3] becomes [ads, t3].
			if (getTabType() == 0 && items.size() > 0) {
				Object obj = items.get(0);
				items.clear();
				if (!(obj instanceof CommunityTopic)) {
					items.add(obj);
				}
			} else if (items.size() > 0) {
				items.clear();
			}
			items.addAll(topicList);
			if (data instanceof ArrayList) {
				if (adapter == null) {
					adapter = new SquareTopicAdapter(getActivity(), items, getTabType() == 0);
					setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
					if(scrollToTop){
						scrollToTop = false;
						// Scrolls to the top only when the adapter is reused and the flag was set.
						pullRefreshView.getRefreshableView().setSelection(0);
					}
				}
			}
		}
	}

	@Override
	public void loadPage(int page) {
		if (dataManager != null) {

			resultPending = false;

			// A pull-down page restarts the cursor. Unlike the recommend request, the topic type
			// is fixed at "1" and no page number or query time is sent.
			if (page == MODE_PULL_DOWN) {
				resetPaging();
			}
			apiCode = 2556;
			requestToken = dataManager.getSquareTopics(hashCode(),StringUtils.getAccessToken(), AllOnlineApp.getCommunityUser().getQuerycity(),
					"1", pointer, readCursorId, getTabType(), pageSize);
			if (getTabType() == 0 && page == 0) {
				adRequestToken = dataManager.getAdvers(hashCode(),AllOnlineApp.screenWidth,AllOnlineApp.screenHeight, AllOnlineApp.adLat, AllOnlineApp.adLng,AllOnlineApp.getCommunityUser().getQuerycity());
			}
		} else {
			pullRefreshView.onRefreshComplete();
		}
	}

	public void insertTopic(CommunityTopic topic) {
		// Only tab 0 accepts inserted topics, and only once topicList exists.
		if (topic != null && getTabType() == 0 && topic != null && topicList != null) {

			// If the global map holds a non-empty server id for this topic's id, the topic is
			// treated as already sent: its id is swapped, its state set to success, and its create
			// and display times set to now in seconds.
			if (AllOnlineApp.topicLocNetIdMap != null && AllOnlineApp.topicLocNetIdMap.containsKey(topic.getId()) && !StringUtils.isEmpty(AllOnlineApp.topicLocNetIdMap.get(topic.getId()))) {
				topic.setId(AllOnlineApp.topicLocNetIdMap.get(topic.getId()));
				topic.setAddTopic(false);
				topic.setTopicState(CommunityTopicState.SUCCESS);
				topic.setCreate_time(System.currentTimeMillis()/1000 +"");
				topic.setDisplay_time(System.currentTimeMillis()/1000 +"");
			}

			// In items the index shifts by one when the ad row leads; for example, insertIndex 2
			// with ads first goes to items index 3. The size check skips the items insert when
			// that position is past the end.
			int insertIndex = StringUtils.getInsertIndex(topicList);
			topicList.add(insertIndex, topic);
			if (items != null) {
				int topIndex = 0;
				if (getTabType() == 0 && items.size() > 0) {
					Object obj = items.get(0);
					if (!(obj instanceof CommunityTopic)) {
						topIndex = 1;
					}
				}
				if (items.size() >= insertIndex + topIndex) {
					items.add(insertIndex + topIndex, topic);
				}
			}

			if (adapter != null) {
				adapter.notifyDataSetChanged();
				pullRefreshView.getRefreshableView().setSelection(0);
			}
		}
	}

	/**
	 * Read and reset by the next onDataLoaded.
	 */
	public void setScrollToTop(boolean scrollToTop){
		this.scrollToTop = scrollToTop;
	}

	@Override
	public void rebuildAdapter() {
		// Replaces the adapter over the current items; resetAndLoad calls this after rebuilding
		// rows.
		adapter = new SquareTopicAdapter(getActivity(), items, getTabType() == 0);
		setAdapter(adapter);
	}

}
