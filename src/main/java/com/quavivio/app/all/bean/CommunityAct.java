/*
 * Adds an event's category id, and whether the asking user has signed up, to the shared event
 * summary.
 */
package com.quavivio.app.all.bean;

/**
 * One event of the event list.
 */
public class CommunityAct extends ActSummary {
    private static final long serialVersionUID = 1L;
    private int category;
    private boolean user_registered;

    public int getCategory() {
        return category;
    }

    /** Whether the user asking has signed up. */
    public boolean isUser_registered() {
        return user_registered;
    }
}
