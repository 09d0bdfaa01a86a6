/*
 * Holds one menu entry's icon and name as resource ids plus an optional menu id.
 */
package com.menu;

public class MenuItem {

	/**
	 * Stays -1 unless the three-argument constructor or setMenuId supplies a value.
	 */
	private int menuId = -1;

	private int iconRes = 0;
	private int nameRes = 0;

	public MenuItem(int iconRes, int nameRes) {
		super();
		this.iconRes = iconRes;
		this.nameRes = nameRes;
	}

	public MenuItem(int menuId, int iconRes, int nameRes) {
		super();
		this.menuId = menuId;
		this.iconRes = iconRes;
		this.nameRes = nameRes;
	}

	public int getMenuId() {
		return menuId;
	}

	public void setMenuId(int menuId) {
		this.menuId = menuId;
	}

	public int getIcon() {
		return iconRes;
	}

	public void setIcon(int iconRes) {
		this.iconRes = iconRes;
	}

	public int getName() {
		return nameRes;
	}

	public void setName(int nameRes) {
		this.nameRes = nameRes;
	}

}
