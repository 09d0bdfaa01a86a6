/*
 * One page of sign-ups together with its cursor; read-only.
 */
package com.quavivio.app.all.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One page of the user's sign-ups and where it stopped.
 */
public class MyActivities implements Serializable {
    private static final long serialVersionUID = 1L;
    private Readpos readpos;
    private ArrayList<MyActivity> activity;

    public Readpos getReadpos() {
        return readpos;
    }

    /** The page's sign-ups, never null. */
    public ArrayList<MyActivity> getActivity() {
        // When the list is null, this returns a new empty list on each call without keeping it, so
        // items added to it are lost.
        return activity == null ? new ArrayList<MyActivity>() : activity;
    }
}
