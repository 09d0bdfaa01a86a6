/*
 * Serializable set of int markers for a community post: classic, hot, top, square-top, sp and red
 * packet.
 */
package com.quavivio.app.all.bean;

import java.io.Serializable;

public class CommunityMark implements Serializable {

	private static final long serialVersionUID = 1247884067381011008L;

	private int classic;
	private int hot;
	private int top;
	private int squareTop;
	// 运动
	private int sp;

	private int redpacket;

	public int getClassic() {
		return classic;
	}

	public void setClassic(int classic) {
		this.classic = classic;
	}

	public int getHot() {
		return hot;
	}

	public void setHot(int hot) {
		this.hot = hot;
	}

	public int getTop() {
		return top;
	}

	public void setTop(int top) {
		this.top = top;
	}

	/**
	 * Only the exact value 1 counts as top; 0, 2 or a negative value all read as false.
	 */
	public boolean isTop() {
		return top == 1;
	}
	
	/**
	 * Applies the same rule as isTop to squareTop.
	 */
	public boolean isSquareTop() {
		return squareTop == 1;
	}

	public void setSquareTop(int squareTop) {
		this.squareTop = squareTop;
	}

	public int getSquareTop(){
		return squareTop;
	}

	public int getSp() {
		return sp;
	}

	public void setSp(int sp) {
		this.sp = sp;
	}

	public int getRedpacket() {
		return redpacket;
	}

	public void setRedpacket(int redpacket) {
		this.redpacket = redpacket;
	}

	@Override
	public String toString() {
		// The printed label is Mark, not the class name.
		return "Mark{" +
				"classic=" + classic +
				", hot=" + hot +
				", top=" + top +
				", squareTop=" + squareTop +
				", sp=" + sp +
				", redpacket=" + redpacket +
				'}';
	}
}
