// Stand-in for the Baidu search SDK (not served here): indoor places; the stand-in is never asked for them.
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.SearchResult;

public class PoiIndoorResult extends SearchResult {
}
