/*
 * Serializable record of a fence area given by province, city and district, with an id and a flag.
 */
package com.quavivio.app.all.bean;

import java.io.Serializable;

public class AreaFence implements Serializable {
    private static final long serialVersionUID = -5777882719260133841L;
    public String province;
    public String city;
    public String district;
    public String id;
    public boolean flag;
}
