// Stand-in for the Tencent search SDK (not served here): finds places of the stand-in's own small set.
package com.tencent.lbssearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.lbssearch.httpresponse.HttpResponseListener;
import com.tencent.lbssearch.object.Location;
import com.tencent.lbssearch.object.param.SearchParam;
import com.tencent.lbssearch.object.result.SearchResultObject;

import java.util.ArrayList;

import standin.map.Places;

public class TencentSearch {
    public TencentSearch(Context context) {
    }

    /** Answers on the main thread: status 0 with the places of the keyword in the rectangle. */
    public void search(final SearchParam param, final HttpResponseListener listener) {
        final SearchResultObject result = new SearchResultObject();
        result.data = new ArrayList<SearchResultObject.SearchResultData>();
        // Only a rectangle boundary finds places in this stub; any other boundary answers with
        // none, though the Tencent service also searches near a point or in a region.
        if (param.boundary instanceof SearchParam.Rectangle) {
            SearchParam.Rectangle r = (SearchParam.Rectangle) param.boundary;
            for (Places.Poi p : Places.inBox(param.keyword, r.a.lat, r.a.lng, r.b.lat, r.b.lng, param.pageIndex, param.pageSize)) {
                SearchResultObject.SearchResultData d = new SearchResultObject.SearchResultData();
                d.id = p.id;
                d.title = p.name;
                d.address = p.address;
                d.tel = p.tel;
                d.category = p.category;
                d.location = new Location((float) p.lat, (float) p.lng);
                result.data.add(d);
            }
        }
        result.count = result.data.size();
        result.message = "query ok";
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(200, new org.apache.http.Header[0], result);
            }
        });
    }
}
