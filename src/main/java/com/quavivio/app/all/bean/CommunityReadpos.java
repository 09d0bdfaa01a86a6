package com.quavivio.app.all.bean;

import java.io.Serializable;

/**
 * Where a paged community list stopped: the next page is asked from this pointer and id.
 */
public class CommunityReadpos implements Serializable {
    private static final long serialVersionUID = 1L;
    private double pointer;
    private String id;

    public double getPointer() {
        return pointer;
    }

    public String getId() {
        return id;
    }
}
