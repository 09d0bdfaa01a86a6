/*
 * Holds one reply in a community thread as a Serializable bean mapped from JSON by Gson: author,
 * optional addressee, text, pictures, creation time, mark, floor, praise state and red-packet
 * details. The JSON keys "replyer", "static" and "redpacket_detail" land in differently named
 * fields through @SerializedName, while the other fields use their own names as keys. The praise
 * count lives in a CommunityTopic.Static holder. setPraiseCount creates that holder on demand, and
 * getPraiseCount reports 0 while it is absent, so callers need no null check.
 */
package com.quavivio.app.newbusiness.model.response;

import com.quavivio.app.all.bean.CommunityMark;
import com.quavivio.app.redpacket.util.RedPacketInfo;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class CommunityReply implements Serializable {
	
    /**
     * Fixed serialization version. Changing it makes Java deserialization reject instances that
     * were serialized before the change.
     */
    private static final long serialVersionUID = 8251121L;
    
    private String id;
    private String content;
    private int praise_flag= 0;
    
    @SerializedName("replyer")
    private CommunityUser reply_user;
    
    private CommunityUser to_user;
    private ArrayList<Picture> pictures;
    private String create_time;
    private CommunityMark mark;
    private int floor;
    
    @SerializedName("static")
    private CommunityTopic.Static statics;
    
    @SerializedName("redpacket_detail")
    private RedPacketInfo redPacketInfo;
    
    /**
     * Reply with a mark and red-packet info. Pictures, to_user, create_time and statics stay null,
     * so getPraiseCount returns 0.
     */
    public CommunityReply(String id, String content, CommunityUser reply_user,CommunityMark mark,RedPacketInfo redPacketInfo) {
        this.id = id;
        this.content = content;
        this.reply_user = reply_user;
        this.mark = mark;
        this.redPacketInfo=redPacketInfo;
    }
    
    /**
     * Picture variant: mark, red-packet info and create_time stay null.
     */
    public CommunityReply(String id, String content, CommunityUser reply_user,ArrayList<Picture> pictures) {
        this.id = id;
        this.content = content;
        this.reply_user = reply_user;
        this.pictures = pictures;
    }
    
	/**
	 * Same fields as the picture variant plus create_time; mark and red-packet info stay null.
	 */
	public CommunityReply(String id, String content,
			ArrayList<Picture> pictures, String create_time,
			CommunityUser reply_user) {
		super();
		this.id = id;
		this.content = content;
		this.pictures = pictures;
		this.create_time = create_time;
		this.reply_user = reply_user;
	}

	public String getId() {
        return id;
    }
    
    public void setId(String id) {
        this.id = id;
    }

    public CommunityUser getReply_user() {
        return reply_user;
    }

    public void setReply_user(CommunityUser reply_user) {
        this.reply_user = reply_user;
    }

    public CommunityUser getTo_user() {
        return to_user;
    }

    public void setTo_user(CommunityUser to_user) {
        this.to_user = to_user;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCreate_time() {
        return create_time;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }
    
	public void setPictures(ArrayList<Picture> pictures) {
		this.pictures = pictures;
	}

	public ArrayList<Picture> getPictures() {
		return pictures;
	}

	public CommunityMark getMark() {
		return mark;
	}

	public void setMark(CommunityMark mark) {
		this.mark = mark;
	}
	
	public RedPacketInfo getRedPacketInfo() {
		return redPacketInfo;
	}

	public void setRedPacketInfo(RedPacketInfo redPacketInfo) {
		this.redPacketInfo = redPacketInfo;
	}

	/**
	 * Shows praise_flag and statics but leaves out to_user, mark and floor.
	 */
	@Override
	public String toString() {
		return "Reply {id=" + id + ", content=" + content
				+ ", pictures=" + pictures + ", create_time=" + create_time
				+ ", reply_user=" + reply_user +", praise_flag="+praise_flag + ", statics=" + statics + ", redPacketInfo="+ redPacketInfo + "}";
	}

	/**
	 * Creates the Static holder on first use. For example, setPraiseCount(5) on a reply parsed
	 * without a "static" key makes getPraiseCount() return 5 afterwards, and replycount in that
	 * new holder stays 0.
	 */
	public void setPraiseCount(int praiseCount) {
		if(statics ==null) {
			statics =new CommunityTopic.Static();
		}
		statics.setPraisecount(praiseCount);
	}
	
	/**
	 * Returns 0 instead of failing when no Static holder exists.
	 */
	public int getPraiseCount() {
		if(statics ==null) {
			return 0;
		}
		return statics.getPraisecount();
	}

	/**
	 * May return null, because unlike getPraiseCount this hands out the holder itself.
	 */
	public CommunityTopic.Static getStatic() {
		return statics;
	}

	/**
	 * Replacing the holder also replaces the praise count, since getPraiseCount reads it from
	 * here.
	 */
	public void setStatic(CommunityTopic.Static statics) {
		this.statics = statics;
	}
	
	public void setPraiseFlag(int flag){
		this.praise_flag=flag;
	}
	
	public int getPraiseFlag(){
		return this.praise_flag;
	}
	
	public void setFloor(int floor){
		this.floor=floor;
	}
	
	public int getFloor(){
		return this.floor;
	}
	
 
}
