/*
 * One page of the event list as parsed: the cursor for asking the next page, the sharing data and
 * the events. All are read-only and null unless filled from outside the class.
 */
package com.quavivio.app.all.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One page of the event list of a category, with where it stopped and what sharing it carries.
 */
public class CommunityActs implements Serializable {
    private static final long serialVersionUID = 1L;
    private CommunityReadpos readpos;
    private CommunityShare share;
    private ArrayList<CommunityAct> activityList;

    public CommunityReadpos getReadpos() {
        return readpos;
    }

    public CommunityShare getShare() {
        return share;
    }

    public ArrayList<CommunityAct> getActivityList() {
        return activityList;
    }
}
