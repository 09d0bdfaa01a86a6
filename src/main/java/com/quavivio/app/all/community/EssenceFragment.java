package com.quavivio.app.all.community;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quavivio.app.all.adapter.TopicAdapter;
import com.quavivio.app.newbusiness.model.response.CommunitySection;
import com.quavivio.app.newbusiness.model.response.CommunityTopic;
import com.quavivio.app.util.CommunityBroadcastUtils;
import com.quavivio.app.util.CommunityTopicListUtil;
import com.quavivio.app.util.SectionUtil;
import com.quavivio.app.util.StringUtils;

import java.io.Serializable;

public class EssenceFragment extends TopicListFragment {
	private CommunitySection section;
	private CommunityBroadcastUtils broadcastUtils;
	private String sectionId;
	
	/** For the system's restore after recreation; the host puts a fragment with its section in its place. */
	public EssenceFragment() {
	}

	public EssenceFragment(CommunitySection section){
		this.section = section;
		try{
			this.sectionId = section.getId();
		}catch(Exception e){
			sectionId = "0";
		}
	}

	@Override
	public void onDestroy() {
		try{
			broadcastUtils.unregister();
		}catch(Exception e){
			e.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//注册广播
		broadcastUtils = new CommunityBroadcastUtils(getActivity()) {
			@Override
			public void onOperation(OpType type, OpObj obj, String uids,
					Serializable arg) {
				if(obj == OpObj.USER && type == OpType.MODIFY_USER_MARKER){
					int marker = (Integer)arg;
					CommunityTopicListUtil.updateUserMarker(topicList, uids, marker);
					adapter.notifyDataSetChanged();
				}else if(obj == OpObj.TOPIC && type == OpType.DELETE_TOPIC){
					CommunityTopicListUtil.removeTopic(topicList, uids);
					adapter.notifyDataSetChanged();
				}else if(obj == OpObj.TOPIC && type == OpType.UPDATE_TOPIC_PARISE_NUM){
					if(StringUtils.isEmpty(uids)){
						//ignore
					}else{
						CommunityTopic resp = (CommunityTopic) arg;
						CommunityTopicListUtil.updatePraise(topicList, uids, resp.getPraisecount(), resp.getPraise_flag());
					}
					adapter.notifyDataSetChanged();
				}else if(obj == OpObj.TOPIC && type == OpType.UPDATE_TOPIC_COMMENT_NUM){
					if(StringUtils.isEmpty(uids)){
						//ignore
					}else{
						int commentNum = (Integer)arg;
						CommunityTopicListUtil.updateCommentCount(topicList, uids, commentNum);
					}
					adapter.notifyDataSetChanged();
				}
			}
		};
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		adapter = new TopicAdapter(getActivity(), topicList, 2);
		setAdapter(adapter);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void saveCache(Object data) {
	}

	@Override
	public void onDataLoaded(Object data) {
		if(adapter == null){
			adapter = new TopicAdapter(getActivity(), topicList, 2);
			setAdapter(adapter);
		}else{
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void loadPage(int offset) {
		if (dataManager != null) {
			apiCode = 2555;

			requestToken = dataManager.requestEssenceTopics(hashCode(), StringUtils.getAccessToken(), sectionId, SectionUtil.getSectionType(section), pointer, readCursorId, 15);
		} else {
			 Log.d("EssenceFragment", "mServiceAdapter.isServiceReady()=false");
		}
	}
	
	@Override
	public void rebuildAdapter() {
		adapter = new TopicAdapter(getActivity(), topicList, 2);
		setAdapter(adapter);
	}
}
