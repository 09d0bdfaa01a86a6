// Stand-in for the Baidu map SDK (not served here): how to make an overlay.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
    abstract Overlay addTo(BaiduMap map);
}
