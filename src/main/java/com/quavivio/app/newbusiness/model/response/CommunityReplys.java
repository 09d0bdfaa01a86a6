/*
 * Wraps one page of replies with the read-position markers that come in the same response: readpos
 * for the current load, plus the upward and downward paging markers.
 */
package com.quavivio.app.newbusiness.model.response;

import com.quavivio.app.all.bean.CommunityDownReadpos;
import com.quavivio.app.all.bean.CommunityReadpos;
import com.quavivio.app.all.bean.CommunityUpReadpos;

import java.io.Serializable;
import java.util.ArrayList;

public class CommunityReplys implements Serializable {

    private static final long serialVersionUID = -5368707043018252774L;

    private CommunityReadpos readpos;

    private ArrayList<CommunityReply> reply;
    
    private CommunityUpReadpos up_readpos;//上翻页回复标志
    
    private CommunityDownReadpos down_readpos;//下翻页回复标志

    public CommunityReadpos getReadpos() {
        return readpos;
    }

    public void setReadpos(CommunityReadpos readpos) {
        this.readpos = readpos;
    }

    public CommunityUpReadpos getUp_readpos() {
		return up_readpos;
	}

	public void setUp_readpos(CommunityUpReadpos up_readpos) {
		this.up_readpos = up_readpos;
	}
	
	

	public CommunityDownReadpos getDown_readpos() {
		return down_readpos;
	}

	public void setDown_readpos(CommunityDownReadpos down_readpos) {
		this.down_readpos = down_readpos;
	}

	public void setReply(ArrayList<CommunityReply> reply) {
        this.reply = reply;
    }

    /**
     * Never returns null. A missing list is replaced by an empty one that is then kept, so items a
     * caller adds to the returned list stay in this object.
     */
    public ArrayList<CommunityReply> getReply() {
       if(reply==null){
    	   reply=new ArrayList<CommunityReply>();
       }
        return reply;
    }

}
