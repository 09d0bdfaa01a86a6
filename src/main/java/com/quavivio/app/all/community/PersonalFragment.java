package com.quavivio.app.all.community;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quavivio.app.all.adapter.PersonalTopicAdapter;
import com.quavivio.app.newbusiness.model.response.CommunityUser;
import com.quavivio.app.util.StringUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.zhy.view.StickyNavLayout;

public class PersonalFragment extends TopicListFragment {
    private StickyNavLayout.OnRefreshListener refreshListener;

	public static final String ARG_USER = "PARAM";
	
	private CommunityUser user;
	
	public static final PersonalFragment newInstance(CommunityUser user){
		PersonalFragment f = new PersonalFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable(ARG_USER, user);
		f.setArguments(bundle);
		return f;
	}

    public void setRefreshListener(StickyNavLayout.OnRefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    public void notifyRefreshCompleted() {
        if (refreshListener != null) {
            refreshListener.onRefreshCompleted();
        }
    }

	String userId = "";

    private String cacheFileName;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if(args!=null){
			CommunityUser user =  (CommunityUser)args.getSerializable(ARG_USER) ;
			if(user != null){
                setRefreshMode(PullToRefreshBase.Mode.PULL_FROM_END);
				this.user = user;
				if (this.user!=null) {
					userId = this.user.getUid();
                    cacheFileName = userId + "_mypage_topics.dat";
				}
			}
		}

		if (userId.equals(StringUtils.getMyUid())) {
			loadCache(cacheFileName);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		adapter = new PersonalTopicAdapter(getActivity(), topicList, user);
		setAdapter(adapter);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void loadPage(int offset) {
		if (dataManager != null) {
			apiCode = 2540;
			if("0".equals(readCursorId)||pointer == 0){
				resetPaging();
			}
			requestToken = dataManager.requestUserTopics(hashCode(), userId, pointer, readCursorId, 15, StringUtils.getAccessToken());
		} else {
			hasMore = false;
		}
	}
	
	@Override
	public void onDataLoaded(Object data) {
		if(adapter == null){
			adapter = new PersonalTopicAdapter(getActivity(), topicList, user);
			setAdapter(adapter);
		}else{
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void saveCache(Object data) {
		if(StringUtils.isSelf(user) && loadDirection == 0){
			if(data != null){
				StringUtils.saveObject(context, cacheFileName, data);
			}
		}
	}

	@Override
	public void rebuildAdapter() {
		//do nothing
	}
}
