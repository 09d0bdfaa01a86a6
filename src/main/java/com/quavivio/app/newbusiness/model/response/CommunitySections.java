/*
 * Holds a list of CommunitySection objects together with the read-position marker from the same
 * response. getSections returns the stored list, which is null until set.
 */
package com.quavivio.app.newbusiness.model.response;

import com.quavivio.app.all.bean.CommunityReadpos;

import java.io.Serializable;
import java.util.ArrayList;

public class CommunitySections implements Serializable{

    private static final long serialVersionUID = -4809468533046852973L;

    private CommunityReadpos readpos;

    /**
     * This list has no empty-list default, unlike the reply list in CommunityReplys.
     */
    private ArrayList<CommunitySection> sections;

    public void setReadpos(CommunityReadpos readpos) {
        this.readpos = readpos;
    }

    public CommunityReadpos getReadpos() {
        return readpos;
    }

    public void setSections(ArrayList<CommunitySection> sections) {
        this.sections = sections;
    }

    public ArrayList<CommunitySection> getSections() {
        return sections;
    }

}
