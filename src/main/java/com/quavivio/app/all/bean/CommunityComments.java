/*
 * Serializable page of community comments holding the comment list, a CommunityReadpos read
 * position and an unread count. The list is stored as given, so getComment returns null when none
 * was set.
 */
package com.quavivio.app.all.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class CommunityComments implements Serializable {

	private static final long serialVersionUID = -1767739359823724528L;

	private ArrayList<CommunityComment> comment;
	private CommunityReadpos readpos;
	private int unread_count;
	
	public void setReadpos(CommunityReadpos readpos) {
		this.readpos = readpos;
	}
	public CommunityReadpos getReadpos() {
		return readpos;
	}
	public void setComment(ArrayList<CommunityComment> comment) {
		this.comment = comment;
	}
	public ArrayList<CommunityComment> getComment() {
		return comment;
	}
	public void setUnread_count(int unread_count) {
		this.unread_count = unread_count;
	}
	public int getUnread_count() {
		return unread_count;
	}
	
}
