// Stand-in for the Baidu map SDK (not served here): something drawn on the map.
package com.baidu.mapapi.map;

import android.os.Bundle;

import standin.map.MapSurface;

public abstract class Overlay {
    final MapSurface.Item item;
    private Bundle extraInfo;

    Overlay(MapSurface.Item item) {
        this.item = item;
        item.owner = this;
    }

    public Bundle getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(Bundle extraInfo) {
        this.extraInfo = extraInfo;
    }

    public boolean isVisible() {
        return item.visible;
    }

    public void setVisible(boolean visible) {
        item.visible = visible;
        item.changed();
    }

    public int getZIndex() {
        return (int) item.zIndex;
    }

    public void remove() {
        item.remove();
    }

    public boolean isRemoved() {
        return item.isRemoved();
    }
}
