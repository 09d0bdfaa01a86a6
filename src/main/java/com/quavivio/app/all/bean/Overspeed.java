/*
 * Serializable overspeed setting: a boolean flag and an integer speed.
 */
package com.quavivio.app.all.bean;

import java.io.Serializable;

public class Overspeed implements Serializable {
	private static final long serialVersionUID = 2571387217314656458L;
	public boolean flag;
	public int speed;
}
