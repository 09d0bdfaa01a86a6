/*
 * Describes one row of the mine list. The two long constructors build the account row and item
 * rows and set their type. Every other row type comes from MineBean(int), with no content.
 */
package com.quavivio.app.all.bean;

/**
 * One row of the "mine" tab's list. The type says what the row is: 1 the account (avatar and
 * name), 2 a gap between blocks, 3 an item with an icon and a title that opens its activity,
 * 5 a divider inside a block, 6 a divider at a block's edge, 7 the community login row.
 */
public class MineBean {
    private final int type;
    private int iconRes;
    /**
     * An address, used by the account row; item rows use iconRes instead.
     */
    private String iconPath;
    private String title;
    private Class<?> activityClass;
    private boolean clickable;
    /** Unread messages shown on the row; 0 or less shows none. */
    private int notifyCount;

    /**
     * The other fields keep their defaults: a null title and icon, not clickable, and a count of
     * 0, which shows no badge.
     */
    public MineBean(int type) {
        this.type = type;
    }

    /** The account row: avatar address, name, the activity it opens. */
    public MineBean(String img, String name, Class<?> activityClass, boolean clickable) {
        // Calls this(1) first, because type is final and can be set only once along the
        // constructor chain.
        this(1);
        this.iconPath = img;
        this.title = name;
        this.activityClass = activityClass;
        this.clickable = clickable;
    }

    /** An item row: icon, unread count (-1: none), title, the activity it opens. */
    public MineBean(int iconRes, int notifyCount, String title, Class<?> activityClass, boolean clickable) {
        // Chains to type 3 in the same way, then fills in the item's icon, count, title and
        // target.
        this(3);
        this.iconRes = iconRes;
        this.notifyCount = notifyCount;
        this.title = title;
        this.activityClass = activityClass;
        this.clickable = clickable;
    }

    public int getType() {
        return type;
    }

    public int getIconRes() {
        return iconRes;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public String getTitle() {
        return title;
    }

    public Class<?> getActivityClass() {
        return activityClass;
    }

    public boolean isClickable() {
        return clickable;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public int getNotifyCount() {
        return notifyCount;
    }

    public void setNotifyCount(int notifyCount) {
        this.notifyCount = notifyCount;
    }
}
