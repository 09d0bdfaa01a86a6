/*
 * One event category as parsed: a read-only id and name, serializable with a fixed version id.
 */
package com.quavivio.app.all.bean;

import java.io.Serializable;

/**
 * A category of community events (the strip and drop-down of the event list).
 */
public class ActCategory implements Serializable {
    private static final long serialVersionUID = 1L;
    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
