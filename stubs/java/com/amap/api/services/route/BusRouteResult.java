// Stand-in for the AMap route SDK (not served here): bus routes, which the stand-in never plans.
package com.amap.api.services.route;

/**
 * Empty here; AMap's class has planned routes.
 */
public class BusRouteResult {
}
