/*
 * Holds the list of PeopleForAct read through getData; there is no setter, so the list is null
 * until deserialization fills it.
 */
package com.quavivio.app.all.bean;

import java.io.Serializable;
import java.util.ArrayList;

/** The people of one table of the server (for example "t_autopartscorp", the installers), for the map. */
public class Paint implements Serializable {
    private static final long serialVersionUID = 1L;
    private ArrayList<PeopleForAct> data;

    public ArrayList<PeopleForAct> getData() {
        return data;
    }
}
