/*
 * Serializable pair of a city name and its id string.
 */
package com.quavivio.app.all.bean;

import java.io.Serializable;

public class City implements Serializable {
    private static final long serialVersionUID = -4199032349283504226L;
    public String name;
    public String cityId;
}
