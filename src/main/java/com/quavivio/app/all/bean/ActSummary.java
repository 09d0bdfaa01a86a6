/*
 * The fields shared by the event list, detail and sign-up beans, which all extend this class.
 * Every field is read-only except status.
 */
package com.quavivio.app.all.bean;

import java.io.Serializable;

/**
 * What every view of a community event carries: id, title, picture, place, times (seconds), price,
 * status (as in {@link CommunityActDetail}) and how many people signed up.
 */
public class ActSummary implements Serializable {
    private static final long serialVersionUID = 1L;
    private int id;
    private String title;
    private String pic;
    private String location;
    /**
     * Seconds, not milliseconds: multiply by 1000 before building a Date.
     */
    private long begtime;
    private long endtime;
    private ActPrice price;
    private int status;
    private int registered;

    /** The event's id. */
    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getPic() {
        return pic;
    }

    public String getLocation() {
        return location;
    }

    public long getBegtime() {
        return begtime;
    }

    public long getEndtime() {
        return endtime;
    }

    public ActPrice getPrice() {
        return price;
    }

    public int getStatus() {
        return status;
    }

    /**
     * status is the only field that can be changed through this class. The rest keep the values
     * they were filled with.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    /** How many people signed up. */
    public int getRegistered() {
        return registered;
    }
}
