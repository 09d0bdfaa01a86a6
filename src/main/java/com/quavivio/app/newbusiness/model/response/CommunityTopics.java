package com.quavivio.app.newbusiness.model.response;

import com.quavivio.app.all.bean.CommunityReadpos;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One page of topics with its read position.
 */
public class CommunityTopics implements Serializable{

    private static final long serialVersionUID = 2197139169493557973L;

    private CommunityReadpos readpos;
    
    private ArrayList<CommunityTopic> topics;

    public CommunityReadpos getReadpos() {
        return readpos;
    }

    public void setReadpos(CommunityReadpos readpos) {
        this.readpos = readpos;
    }

    /**
     * May return null when the response had no topics.
     */
    public ArrayList<CommunityTopic> getTopics() {
        return topics;
    }

    public void setTopics(ArrayList<CommunityTopic> topics) {
        this.topics = topics;
    }

    @Override
    public String toString() {
        return "Topics [readpos=" + readpos + ", topics=" + topics + "]";
    }
    
}
