/*
 * Serializable community attribute with a label, type, city code, id, url and title; TOP and
 * EXTENSION are two named int constants.
 */
package com.quavivio.app.all.bean;

import java.io.Serializable;

public class CommunityAttrib implements Serializable {

	public static final int TOP = 1;
	public static final int EXTENSION = 2;
	private static final long serialVersionUID = 1456416121233L;
	public int label;
	public int type;
	public String citycode;
	public int id;
	public String url;
	public String title;

}
