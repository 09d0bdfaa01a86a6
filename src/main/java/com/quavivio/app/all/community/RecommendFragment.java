/*
 * Loads the recommended-topics tab. It reuses the square list's caching, rows and adapter, but
 * keeps its own cache file and sends a different request that carries the full paging cursor. The
 * first time the fragment becomes visible, it runs a one-time visibility hook.
 */
package com.quavivio.app.all.community;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.util.FragmentVisibleHelper;
import com.quavivio.app.util.StringUtils;
import com.tencent.bugly.crashreport.CrashReport;

/**
 * 推荐
 */
public class RecommendFragment extends SquareFragment {
	
	/**
	 * 用于标识是否处理过可见性的事件
	 */
	private boolean firstVisibleHandled = true;
	
	public RecommendFragment() {
		
	}

	public RecommendFragment(int tabType) {
		this.tabType = tabType;
	}

	@Override
	public String getCacheFileName() {
		return AllOnlineApp.getCommunityUser().getQuerycity() + "_" + StringUtils.getCacheUserKey() + "_recommend_topics.dat";
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if(isVisibleToUser && firstVisibleHandled) {
			try {
				FragmentVisibleHelper.onVisible(this);
			}catch(Exception e) {
				CrashReport.postCatchedException(e);
			}
			// Cleared even when the hook throws, so a failing hook is reported once and not
			// retried.
			firstVisibleHandled = false;
		}
	}
	
	@Override
	public void loadPage(int page) {
		if (dataManager != null) {

			resultPending = false;

			if (apiCode == MODE_PULL_DOWN) {
				resetPaging();
			}
			apiCode = 2543;
			requestToken = dataManager.getRecommendTopics(hashCode(),StringUtils.getAccessToken(), AllOnlineApp.getCommunityUser().getQuerycity(),
					cursorType,AllOnlineApp.getAppStartTime(), pointer, readCursorId, getTabType(), pageSize, pageNo,queryTime);
			// Ads are requested only for tab 0 on the first page, next to the topic request.
			if (getTabType() == 0 && page == 0) {
				adRequestToken = dataManager.getAdvers(hashCode(),AllOnlineApp.screenWidth,AllOnlineApp.screenHeight, AllOnlineApp.adLat, AllOnlineApp.adLng,AllOnlineApp.getCommunityUser().getQuerycity());
			}
		} else {
			pullRefreshView.onRefreshComplete();
		}
	}
	
}
