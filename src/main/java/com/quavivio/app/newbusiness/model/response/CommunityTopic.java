/*
 * Models one community topic as a Serializable bean mapped from JSON: author, section, content,
 * pictures, location, praise and active users, embedded replies, red-packet details, share and
 * state objects. Praise and reply counts live in the nested Static holder, read from the "static"
 * key. The count getters return 0 while that holder is absent, and the count setters create it on
 * demand. getPraise_user falls back to the active list when praise_user is null.
 */
package com.quavivio.app.newbusiness.model.response;

import com.quavivio.app.all.bean.CommunityAttrib;
import com.quavivio.app.all.bean.CommunityLocation;
import com.quavivio.app.all.bean.CommunityMark;
import com.quavivio.app.all.bean.CommunityShare;
import com.quavivio.app.all.bean.CommunityTopicState;
import com.quavivio.app.redpacket.util.RedPacketInfo;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class CommunityTopic implements Serializable {

	public static final String NEW_TOPIC_TYPE = "new_topic_type";
	// 0普通话题
	public static final int TOPIC_TYPE_NORMAL = 0;
	// 红包话题
	public static final int TOPIC_TYPE_RP_TOPIC = 1;
	// 红包评论
	public static final int TOPIC_TYPE_RP_REPLY = 2;

	private static final long serialVersionUID = 121612884L;

	private String id;
	private String content;
	private ArrayList<Picture> pictures;
	private String create_time;
	private CommunityUser user;
	private CommunitySection section;
	private CommunityMark mark;
	private String display_time;
	private int status;
	private CommunityLocation location;
	private ArrayList<CommunityUser> praise_user;
	private ArrayList<CommunityUser> active;
	private int praise_flag;
	private int hot_topic_count;
	private String citycode;
	private ArrayList<CommunityReply> reply;
	@SerializedName("static")
	private Static statics;
	private CommunityAttrib attrib;
	private String source;
	private boolean isAddTopic;

	private RedPacketInfo redpacket_detail;
	private CommunityShare share;

	public void setAttrib(CommunityAttrib attrib) {
		this.attrib = attrib;
	}

	public CommunityAttrib getAttrib() {
		return attrib;
	}

	public int getHot_topic_count() {
		return hot_topic_count;
	}

	public void setHot_topic_count(int hot_topic_count) {
		this.hot_topic_count = hot_topic_count;
	}

	public CommunityMark getMark() {
		return mark;
	}

	public void setMark(CommunityMark mark) {
		this.mark = mark;
	}

	public int getPraise_flag() {
		return praise_flag;
	}

	public void setPraise_flag(int praise_flag) {
		this.praise_flag = praise_flag;
	}

	public String getCitycode() {
		return citycode;
	}

	public void setCitycode(String citycode) {
		this.citycode = citycode;
	}

	public Static getStatics() {
		return statics;
	}

	public void setStatics(Static statics) {
		this.statics = statics;
	}

	/**
	 * No-arg constructor; statics stays null until set, so both count getters return 0.
	 */
	public CommunityTopic() {
		super();
	}

	/**
	 * Fills identity, content, people, place, replies and source. Mark, status, statics, attrib,
	 * red-packet details, share and topicState stay unset.
	 */
	public CommunityTopic(String id, String content,
			ArrayList<Picture> pictures, String create_time,
			String display_time, CommunityUser user, CommunitySection section,
			CommunityLocation location, ArrayList<CommunityUser> praise_user,
			ArrayList<CommunityReply> reply, String source) {
		super();
		this.id = id;
		this.content = content;
		this.pictures = pictures;
		this.create_time = create_time;
		this.display_time = display_time;
		this.user = user;
		this.section = section;
		this.location = location;
		this.praise_user = praise_user;
		this.reply = reply;
		this.source = source;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public RedPacketInfo getRedpacket_detail() {
		return redpacket_detail;
	}

	public void setRedpacket_detail(RedPacketInfo redpacket_detail) {
		this.redpacket_detail = redpacket_detail;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public ArrayList<Picture> getPictures() {
		return pictures;
	}

	public void setPictures(ArrayList<Picture> pictures) {
		this.pictures = pictures;
	}

	public String getCreate_time() {
		return create_time;
	}

	public void setCreate_time(String create_time) {
		this.create_time = create_time;
	}

	public String getDisplay_time() {
		return display_time;
	}

	public void setDisplay_time(String display_time) {
		this.display_time = display_time;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * Creating the holder here leaves replycount at 0. For example, setPraiseCount(3) on a topic
	 * without statics gives getPraisecount() 3 and getReplycount() 0.
	 */
	public void setPraiseCount(int praiseCount) {
		if (statics == null) {
			statics = new Static();
		}
		statics.setPraisecount(praiseCount);
	}

	public int getPraisecount() {
		return statics != null ? statics.getPraisecount() : 0;
	}

	/**
	 * Shares the Static holder with the praise count, so either setter may create it, and the
	 * other count keeps its current value.
	 */
	public void setReplycount(int replyCount) {
		if (statics == null) {
			statics = new Static();
		}
		statics.setReplycount(replyCount);
	}

	public int getReplycount() {
		return statics != null ? statics.getReplycount() : 0;
	}

	public CommunityUser getUser() {
		return user;
	}

	public void setUser(CommunityUser user) {
		this.user = user;
	}

	/**
	 * Returns praise_user whenever it is non-null, even if it is empty. Only a null praise_user
	 * makes this return active, which may also be null.
	 */
	public ArrayList<CommunityUser> getPraise_user() {
		return praise_user != null ? praise_user : active;
	}

	public void setPraise_user(ArrayList<CommunityUser> praise_user) {
		this.praise_user = praise_user;
	}

	public CommunitySection getSection() {
		return section;
	}

	public void setSection(CommunitySection section) {
		this.section = section;
	}

	public CommunityLocation getLocation() {
		return location;
	}

	public void setLocation(CommunityLocation location) {
		this.location = location;
	}

	/**
	 * Returns the embedded reply list itself, possibly null; note that the accessor names differ
	 * from the field name reply.
	 */
	public ArrayList<CommunityReply> getReplyList() {
		return reply;
	}

	public void setReplyList(ArrayList<CommunityReply> reply) {
		this.reply = reply;
	}

	/**
	 * Lists active and praise_user separately, but leaves out share, topicState and isAddTopic.
	 */
	@Override
	public String toString() {
		return "Topic [id=" + id + ", content=" + content + ", pictures="
				+ pictures + ", create_time=" + create_time + ", display_time="
				+ display_time + ", mark=" + mark + ", status=" + status
				+ ", user=" + user + ", section=" + section + ", location="
				+ location + ", praise_user=" + praise_user + ", praise_flag="
				+ praise_flag + ", active=" + active + ", hot_topic_count="
				+ hot_topic_count + ", citycode=" + citycode + ", reply="
				+ reply + ", statics=" + statics + ", attrib=" + attrib
				+ ", source=" + source + ", redpacket_detail="
				+ redpacket_detail + "]";
	}

	public void setAddTopic(boolean isAddTopic) {
		this.isAddTopic = isAddTopic;
	}

	public boolean isAddTopic() {
		return isAddTopic;
	}

	/**
	 * Counts holder that CommunityReply reuses for its praise count only; both counts default to
	 * 0.
	 */
	public static class Static implements Serializable {

		private static final long serialVersionUID = 757046510591380861L;

		private int replycount;
		private int praisecount;

		public void setPraisecount(int praisecount) {
			this.praisecount = praisecount;
		}

		public int getPraisecount() {
			return praisecount;
		}

		public void setReplycount(int replycount) {
			this.replycount = replycount;
		}

		public int getReplycount() {
			return replycount;
		}
	}

	public void setTopicState(CommunityTopicState topicState) {
		this.topicState = topicState;
	}

	public CommunityTopicState getTopicState() {
		return topicState;
	}

	private CommunityTopicState topicState;

	public void setShare(CommunityShare share) {
		this.share = share;
	}

	public CommunityShare getShare() {
		return share;
	}
}
