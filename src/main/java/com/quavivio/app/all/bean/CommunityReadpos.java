/*
 * A read-only paging cursor. Each field is null, zero or false unless filled from outside the
 * class.
 */
package com.quavivio.app.all.bean;

import java.io.Serializable;

/**
 * Where a paged community list stopped: the next page is asked from this pointer and id.
 */
public class CommunityReadpos implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Kept as a double. Pass it back exactly as read, so no precision is lost.
     */
    private double pointer;
    private String id;
    private String type;
    private int pageno;
    private long querytime;

    public double getPointer() {
        return pointer;
    }

    public String getId() {
        return id;
    }

    /** The kind of cursor the server paged the list with (the recommend list has several). */
    public String getType() {
        return type;
    }

    /** The page the recommend list reached. */
    public int getPageno() {
        return pageno;
    }

    /** When the recommend list was first asked (seconds), so its later pages stay the same list. */
    public long getQuerytime() {
        return querytime;
    }

    /** The list has nothing after this page. */
    private boolean end;

    /**
     * False by default, so a page whose data leaves it out looks as if more may follow.
     */
    public boolean getEnd() {
        return end;
    }
}
