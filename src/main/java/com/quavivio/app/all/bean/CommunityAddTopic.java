/*
 * Holds a community post while the user composes or sends it, with its images and send state,
 * until it becomes a CommunityTopic for display. Upload progress is tracked per image: setNetImage
 * marks each image whose source path matches as uploaded and records its domain and server path,
 * and the isImageUploaded checks read that flag. getPitrues and getPicsStr turn the image list
 * into display pictures or a pipe-separated string. Both give images without a valid size a
 * default of 540 by 540 and write it into the stored items.
 */
package com.quavivio.app.all.bean;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.newbusiness.model.response.CommunityImageInfo;
import com.quavivio.app.newbusiness.model.response.CommunitySection;
import com.quavivio.app.newbusiness.model.response.CommunityTopic;
import com.quavivio.app.newbusiness.model.response.CommunityUser;
import com.quavivio.app.newbusiness.model.response.Picture;
import com.quavivio.app.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;

public class CommunityAddTopic implements Serializable {

	private static final long serialVersionUID = -6484970627980022062L;

	private String id;
	private String pid;
	private String sid;
	private String toid;
	private String redpacket_id;
	private String citycode;
	private String content;
	private ArrayList<CommunityImageInfo> pics;
	private long time;
	private CommunityUser user;
	private CommunitySection section;
	private CommunityTopicState state;
	private int uploadTimes;

	public int getUploadTimes() {
		return uploadTimes;
	}

	public void setUploadTimes(int uploadTimes) {
		this.uploadTimes = uploadTimes;
	}

	public CommunityAddTopic(String id, String pid, String sid, String toid, String redpacket_id, String citycode, String content, ArrayList<CommunityImageInfo> pics, long time, CommunityUser user, CommunitySection section, CommunityTopicState state) {
		setId(id);
		this.pid = pid;
		this.sid = sid;
		this.toid = toid;
		this.redpacket_id = redpacket_id;
		this.citycode = citycode;
		this.content = content;
		this.pics = pics;
		this.time = time;
		this.user = user;
		this.section = section;
		this.state = state;
	}

	/**
	 * A null or empty image list counts as fully uploaded, so a text-only post passes this check.
	 */
	public boolean isAllImageUploaded() {
		if (pics == null || pics.isEmpty()) {
			return true;
		}

		for (CommunityImageInfo info : pics) {
			if (!info.isNet()) {
				return false;
			}
		}

		return true;
	}

	/**
	 * An index outside the list, or a null list, reports true rather than failing, so this check
	 * cannot be used to detect a bad index.
	 */
	public boolean isImageUploaded(int index) {
		if (pics != null && index >= 0 && index < pics.size()) {
			return pics.get(index).isNet();
		}
		return true;
	}

	/**
	 * Matches by source path, not by position, so every image sharing that path is updated.
	 * Returns false when nothing matched or when result, source or the list is missing.
	 */
	public boolean setNetImage(String result, String domain, String source) {
		if (result == null || source == null || pics == null || pics.isEmpty()) {
			return false;
		}

		boolean found = false;
		for (int i = 0; i < pics.size(); i++) {
			CommunityImageInfo info = pics.get(i);
			if (source.equals(info.getSource_image())) {
				found = true;
				info.setNet(true);
				info.setDomain(domain);
				info.setImg_path(result);
			}
		}

		return found;
	}

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getToid() {
        return toid;
    }

    public void setToid(String toid) {
        this.toid = toid;
    }

    public String getCitycode() {
        return citycode;
    }

    public void setCitycode(String citycode) {
        this.citycode = citycode;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public ArrayList<CommunityImageInfo> getPics() {
        return pics;
    }

    public ArrayList<Picture> getPitrues() {
        ArrayList<Picture> poList = new ArrayList<Picture>();
        if(pics != null) {
            int nsize = pics.size();
            for(int i=0; i<nsize; ++i) {
            	// The add-image placeholder tile is skipped, so the result can be shorter than
            	// pics.
            	if(!pics.get(i).isAddButton()) {

					Picture po = new Picture();

					// An uploaded image uses domain plus server path, so domain "img/" and path
					// "a.jpg" give "img/a.jpg"; if either part is empty or null, it falls back to
					// the local source image.
					if( pics.get(i).isNet() ) {
						String tdomain = "";
						String tsourceImage = "";
						if( pics.get(i).getDomain()!=null ) {
							tdomain = pics.get(i).getDomain();
						}
						if( pics.get(i).getImg_path()!=null ) {
							tsourceImage = pics.get(i).getImg_path();
						}
						if( StringUtils.isEmpty(tdomain)
                                || StringUtils.isEmpty(tsourceImage) ) {
                            po.setPicture(pics.get(i).getSource_image());
						}else {
							po.setPicture(tdomain + tsourceImage);
						}
					}else {
						po.setPicture(pics.get(i).getSource_image());
					}
					// Writes the 540 default into the stored image as well as the Picture, so
					// later calls see the same size.
					if (pics.get(i).getWidth() <= 0 || pics.get(i).getHeight() <= 0) {
						pics.get(i).setWidth(540);
						pics.get(i).setHeight(540);
					}
					po.setWidth(pics.get(i).getWidth());
					po.setHeight(pics.get(i).getHeight());
                    poList.add(po);
            	}
            }
        }

        return poList;
    }

	/**
	 * Builds "path,width,height" entries joined by "|", so two images give
	 * "a.jpg,100,80|b.jpg,540,540". Unlike getPitrues, it does not skip the add-button item.
	 */
	public String getPicsStr() {
		StringBuilder sb = new StringBuilder();
		if (pics != null && !pics.isEmpty()) {
			for (CommunityImageInfo info : pics) {
				if (info.getWidth() <= 0 || info.getHeight() <= 0) {
					info.setWidth(540);
					info.setHeight(540);
				}
				sb.append(info.getImg_path()).append(",").append(info.getWidth()).append(",").append(info.getHeight()).append("|");
			}
			// Removes the trailing separator that the loop leaves after the last entry.
			int index = sb.lastIndexOf("|");
			if (index > 0) {
				sb.deleteCharAt(index);
			}
		}
		return sb.toString();
	}

    public void setPics(ArrayList<CommunityImageInfo> pics) {
        this.pics = pics;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }

    public void setUser(CommunityUser user) {
        this.user = user;
    }

    public CommunityUser getUser() {
    	// 同一用户时使用当前登录用户的最新数据
		if(AllOnlineApp.getCommunityUser()!=null&&AllOnlineApp.getCommunityUser().getUid()!=null&&user!=null&&AllOnlineApp.getCommunityUser().getUid().equals(user.getUid())){

			// Returns the live app user only when both uids are non-null and equal; otherwise,
			// including when no user is logged in, the stored user is returned.
			return AllOnlineApp.getCommunityUser();
		}
        return user;
    }

    public void setSection(CommunitySection section) {
        this.section = section;
    }

    public CommunitySection getSection() {
        return section;
    }

    /**
     * Builds a new CommunityTopic on each call, flagged as a locally added topic. Create time and
     * display time both take the raw time number as text, and getPitrues may write default sizes
     * into pics.
     */
    public CommunityTopic getTopic() {
        CommunityTopic po = new CommunityTopic();
        po.setId(id + "");
        po.setContent(content);
        po.setUser(getUser());
        po.setSection(section);
        po.setCreate_time(time + "");
        po.setDisplay_time(time + "");
        po.setPictures(getPitrues());
		po.setAddTopic(true);
		po.setTopicState(state);
        return po;
    }

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setState(CommunityTopicState state) {
		this.state = state;
	}

	public CommunityTopicState getState() {
		return state;
	}

	public String getRedpacket_id() {
		return redpacket_id;
	}

	public void setRedpacket_id(String redpacket_id) {
		this.redpacket_id = redpacket_id;
	}
}
