/*
 * Public-field command entry with a name, id, type and checked flag.
 */
package com.quavivio.app.all.bean;

import java.io.Serializable;

public class Command implements Serializable {

	public String name;
	public int id;
	public int type;
	public boolean check;
}
