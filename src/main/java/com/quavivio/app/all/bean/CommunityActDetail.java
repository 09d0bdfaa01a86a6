/*
 * Adds the detail screen's fields to the shared event summary. All are read-only, and only the
 * description is built on demand.
 */
package com.quavivio.app.all.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * One community event as its detail screen shows it. Times are in seconds. status: 0 ended,
 * 1 sign-up closed, 2 full, 3 open for sign-up, 4 cancelled, 5 sign-up not open yet (it opens at
 * opentime). signed is 1 once the user asking has signed up. display names the extra fields the
 * sign-up form asks for (none: the plain form).
 */
public class CommunityActDetail extends ActSummary {
    private static final long serialVersionUID = 1L;
    private String organizer;
    private long opentime;
    private int signed;
    private int limit;
    private CommunityShare share;
    private ArrayList<String> display;
    private CommunityActContents content;

    public String getOrganizer() {
        return organizer;
    }

    public long getOpentime() {
        return opentime;
    }

    /**
     * An int, not a boolean: compare it with 1.
     */
    public int getSigned() {
        return signed;
    }

    /** How many people may sign up (0: no limit). */
    public int getLimit() {
        return limit;
    }

    public CommunityShare getShare() {
        return share;
    }

    /**
     * Returns the held list itself, or null when none was filled, so callers must check before
     * iterating.
     */
    public List<String> getDisplay() {
        return display;
    }

    /** The description, never null. */
    public CommunityActContents getContent() {
        // Creates and keeps an empty description the first time, so later calls return that same
        // object.
        if (content == null) {
            content = new CommunityActContents();
        }
        return content;
    }
}
