// Stand-in for the AMap navigation engine (not served here): a traffic camera or light ahead; the stand-in reports none.
package com.autonavi.tbt;

/**
 * Empty here; AMap's class has facility data.
 */
public class TrafficFacilityInfo {
}
