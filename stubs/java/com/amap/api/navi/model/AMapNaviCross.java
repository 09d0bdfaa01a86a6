// Stand-in for the AMap navigation SDK (not served here): a junction picture; the stand-in reports none.
package com.amap.api.navi.model;

/**
 * Empty here; AMap's class has the junction picture.
 */
public class AMapNaviCross {
}
