// Stand-in for the AMap navigation SDK (not served here): guidance info; the stand-in reports none.
package com.amap.api.navi.model;

/**
 * Empty here; AMap's class has guidance data.
 */
public class NaviInfo {
}
