/*
 * Describes one settings row: a fixed type chosen at construction, plus an optional title, value,
 * avatar path and target screen, all filled through setters after creation.
 */
package com.quavivio.app.all.bean;

/**
 * One row of the account settings list. The type says what the row is:
 * 1 avatar, 2 and 3 a setting with its value, 4 the list's top, 5 change password, 6 unbind QQ,
 * 7 a thin divider, 8 a gap, 9 switch account, 10 the community login (shown while not logged in).
 */
public class CommunityAccountBean {
    /**
     * Final: a row never changes kind. Only its contents and clickability can change.
     */
    private final int type;
    private boolean clickable;
    private String tip;
    private String desc;
    private String iconPath;

    public CommunityAccountBean(int type) {
        // Rows built this way start out not clickable.
        this(type, false);
    }

    public CommunityAccountBean(int type, boolean clickable) {
        this.type = type;
        this.clickable = clickable;
    }

    public int getType() {
        return type;
    }

    public boolean isClickable() {
        return clickable;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    /** The row's title. */
    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    /** The row's value. */
    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    /** The avatar's address (a file path or URL). */
    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    /**
     * Null until setActivityClass is called.
     */
    private Class<?> activityClass;

    /** The screen that edits the row's value. */
    public Class<?> getActivityClass() {
        return activityClass;
    }

    public void setActivityClass(Class<?> activityClass) {
        this.activityClass = activityClass;
    }
}
