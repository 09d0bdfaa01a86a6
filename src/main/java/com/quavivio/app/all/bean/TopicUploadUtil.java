/*
 * Keeps one process-wide list of CommunityAddTopic uploads and persists it as a whole to
 * "topic_upload_list.dat" through StringUtils. Every method that changes the list writes the full
 * list back through saveTopics. Lookups and id-based updates act on the first entry whose getId
 * matches. The state-based updates change every matching entry and save once.
 */
package com.quavivio.app.all.bean;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.util.StringUtils;

import java.util.ArrayList;

public class TopicUploadUtil {
	private ArrayList<CommunityAddTopic> mUploads;

	/**
	 * The holder class is initialised only on the first getInstance call, so the single instance,
	 * and its file read, are created lazily.
	 */
	private static class TopicUploadUtilHolder {
		public static final TopicUploadUtil instance = new TopicUploadUtil();
	}

	public static TopicUploadUtil getInstance() {
		return TopicUploadUtilHolder.instance;
	}

	private TopicUploadUtil() {
		loadTopics();
	}

	/**
	 * Read failures are swallowed, and missing data leaves an empty list, so the list is never
	 * null after this runs.
	 */
	private void loadTopics() {
		Object object = null;
		try {
			object = StringUtils.readObject(AllOnlineApp.mApp, "topic_upload_list.dat");
			if (object != null) {
				mUploads = (ArrayList<CommunityAddTopic>) object;
			}
		} catch (Exception e) {
		}
		if (mUploads == null) {
			mUploads = new ArrayList<CommunityAddTopic>();
		}
	}

	/**
	 * Returns the live list, not a copy, so changes made through it are persisted only by a later
	 * saveTopics call.
	 */
	public ArrayList<CommunityAddTopic> getTopics() {
		if (mUploads == null) {
			loadTopics();
		}
		return mUploads;
	}

	public void addTopic(CommunityAddTopic topic) {
		if (mUploads == null) {
			loadTopics();
		}
		mUploads.add(topic);
		saveTopics();
	}

	/**
	 * Removes the first element equal to topic, and saves even when nothing was removed.
	 */
	public void removeTopic(CommunityAddTopic topic) {
		if(mUploads == null) {
			loadTopics();
		}
		mUploads.remove(topic);
		saveTopics();
	}

	/**
	 * Out-of-range positions are ignored and nothing is saved.
	 */
	public void removeTopic(int position) {
		if(mUploads == null) {
			loadTopics();
		}
		if(position >=0 && position < mUploads.size()) {
			mUploads.remove(position);
			saveTopics();
		}
	}

	public void removeTopic(String topicId) {
		if(mUploads == null) {
			loadTopics();
		}
		for(int i = 0; i < mUploads.size();i++) {
			if(mUploads.get(i)!= null){
				if(topicId.equals(mUploads.get(i).getId())) {
					mUploads.remove(i);
					saveTopics();
					return ;
				}
			}
		}
	}

	public CommunityAddTopic getTopic(String topicId){
		if(topicId == null) {
			return null;
		}
		if(mUploads == null) {
			loadTopics();
		}
		for(int i = 0; i < mUploads.size();i++) {
			if(mUploads.get(i)!= null){
				if(topicId.equals(mUploads.get(i).getId())) {
					return mUploads.get(i);
				}
			}
		}
		return null;
	}

	public void updateTopic(String topicId, CommunityTopicState state) {
		if(topicId == null) {
			return;
		}
		if(mUploads == null) {
			loadTopics();
		}
		for(int i = 0; i < mUploads.size();i++) {
			if(mUploads.get(i)!= null){
				if(topicId.equals(mUploads.get(i).getId())) {
					mUploads.get(i).setState(state);
					saveTopics();
					return ;
				}
			}
		}
	}

	/**
	 * States are compared with ==, every entry in findState moves to newState, and the file is
	 * written only if at least one entry changed.
	 */
	public void updateTopic(CommunityTopicState findState, CommunityTopicState newState) {
		if (mUploads == null) {
			loadTopics();
		}
		boolean bUpdate = false;
		for (int i = 0; i < mUploads.size(); i++) {
			if (mUploads.get(i) != null) {
				if (findState == mUploads.get(i).getState()) {
					mUploads.get(i).setState(newState);
					bUpdate = true;
				}
			}
		}
		if (bUpdate) {
			saveTopics();
		}
	}

	public void updateTopicSendingToFailed() {
		if (mUploads == null) {
			loadTopics();
		}
		boolean bUpdate = false;
		for (int i = 0; i < mUploads.size(); i++) {
			if (mUploads.get(i) != null) {
				if (CommunityTopicState.SENDING == mUploads.get(i).getState() || CommunityTopicState.RESENDING == mUploads.get(i).getState()) {
					mUploads.get(i).setState(CommunityTopicState.FAILED);
					bUpdate = true;
				}
			}
		}
		if (bUpdate) {
			saveTopics();
		}
	}

	/**
	 * Puts the given object itself in place of the stored entry with the same id; a topic whose id
	 * is not found is not added.
	 */
	public void updateTopic(CommunityAddTopic topic) {
		if(topic == null || topic.getId() ==null) {
			return;
		}
		if(mUploads == null) {
			loadTopics();
		}
		for(int i = 0; i < mUploads.size();i++) {
			if(mUploads.get(i)!= null){
				if(topic.getId().equals(mUploads.get(i).getId())) {
					mUploads.set(i,topic) ;
					saveTopics();
					return ;
				}
			}
		}
	}

	public synchronized void saveTopics() {
		if(mUploads == null) {
			loadTopics();
		}
		try {
			StringUtils.saveObject(AllOnlineApp.mApp, "topic_upload_list.dat",mUploads);
		} catch (Exception e) {
		}
	}

	/**
	 * Resets the in-memory list and deletes the file; any later save writes the file again.
	 */
	public void clear(){
		try {
			mUploads = new ArrayList<CommunityAddTopic>();
			StringUtils.delete(AllOnlineApp.mApp, "topic_upload_list.dat");
		} catch (Exception e) {
		}
	}

}
