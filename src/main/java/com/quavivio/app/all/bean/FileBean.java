/*
 * Tree node holding its own id, its parent's id, a name, a display name and a child flag; five of
 * its fields carry annotations from com.zhy.a.a.
 */
package com.quavivio.app.all.bean;

import com.zhy.a.a.d;
import com.zhy.a.a.e;
import com.zhy.a.a.f;
import com.zhy.a.a.g;
import com.zhy.a.a.h;

public class FileBean
{
	@e
	private int _id;

	@g
	private int parentId;

	private String desc;

	@f
	private String name;

	@h
	private String showname;

	@d
	private boolean haschild;

	private long length;

	/**
	 * desc and length are not set here and keep their defaults.
	 */
	public FileBean(int _id, int parentId, String name, String showname, boolean haschild)
	{
		this._id = _id;
		this.parentId = parentId;
		this.name = name;
		this.showname = showname;
		this.haschild = haschild;
	}

}
