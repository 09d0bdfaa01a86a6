/*
 * Holds a city name, which is null unless filled from outside the class.
 */
package com.quavivio.app.all.bean;

import java.io.Serializable;

/** Where a topic was posted from: its city's name. */
public class CommunityLocation implements Serializable {
    private static final long serialVersionUID = 1L;
    private String city;

    public String getCity() {
        return city;
    }
}
