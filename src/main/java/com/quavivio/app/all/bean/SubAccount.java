/*
 * Serializable sub account entry with id, pid, name, display name and a child flag.
 */
package com.quavivio.app.all.bean;

import java.io.Serializable;

public class SubAccount implements Serializable {

	private static final long serialVersionUID = 2208477659079082732L;
	public String id;
	public String pid;
	public String name;
	public String showname;
	public boolean haschild;

	/**
	 * Null input is ignored; otherwise all five fields are overwritten.
	 */
	public void copySubAccount(SubAccount a) {
		if (a == null)
			return;
		this.id = a.id;
		this.pid = a.pid;
		this.name = a.name;
		this.showname = a.showname;
		this.haschild = a.haschild;
	}

}
