/*
 * Carries one person's name and map position; only the two coordinates have getters, and the
 * serialVersionUID is pinned at 1.
 */
package com.quavivio.app.all.bean;

import java.io.Serializable;

/** A person the map shows (an installer of the service's category), at a position. */
public class PeopleForAct implements Serializable {
    private static final long serialVersionUID = 1L;
    private String name;
    private double lat;
    private double lng;

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
