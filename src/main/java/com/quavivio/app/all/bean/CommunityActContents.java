/*
 * Serializable holder for a list of CommunityActContent items. Its getter creates and keeps an
 * empty list on first access when none was set, so callers never receive null from it.
 */
package com.quavivio.app.all.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class CommunityActContents implements Serializable {

	private static final long serialVersionUID = 354561564986888L;

	private ArrayList<CommunityActContent> list;

    public ArrayList<CommunityActContent> getList() {
        if(list == null){
            list = new ArrayList<CommunityActContent>();
        }
        return list;
    }

    public void setList(ArrayList<CommunityActContent> list) {
        this.list = list;
    }

    public static long getSerialversionuid() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return "CommunityActContents{" +
                "list=" + list +
                '}';
    }
}
