/*
 * Wraps a list of PeopleForAct in its data field with no accessors; it is Serializable with a
 * fixed version id of 1.
 */
package com.quavivio.app.all.bean;

import java.io.Serializable;
import java.util.ArrayList;

/** The people of a category nearest to a position, nearest first. */
public class PeopleForActRect implements Serializable {
    private static final long serialVersionUID = 1L;
    private ArrayList<PeopleForAct> data;
}
