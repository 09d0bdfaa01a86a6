/*
 * Holds one grid cell's text and icon resource. The ServiceItem constructor takes both from the
 * server item, turning its icon name into a drawable id through TabServiceActivity.getDrawableId,
 * and keeps the item so GridAdapter can save the order.
 */
package com.quavivio.app.all.tabservice;

/** A cell of the service grid: its title and icon, and the server's ServiceItem behind it (null: built in). */
public class GridViewItem {
    private final String title;
    private final int icon;
    private ServiceItem si;

    public GridViewItem(String title, int icon) {
        this.title = title;
        this.icon = icon;
    }

    public GridViewItem(ServiceItem si) {
        this(si.getName(), TabServiceActivity.getDrawableId(si.getIcon()));
        this.si = si;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }

    public ServiceItem getSi() {
        return si;
    }
}
