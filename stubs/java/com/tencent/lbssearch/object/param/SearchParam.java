// Stand-in for the Tencent search SDK (not served here): a place search.
package com.tencent.lbssearch.object.param;

import com.tencent.lbssearch.object.Location;

public class SearchParam {
    public interface Boundary {
    }

    public static class Rectangle implements Boundary {
        public Location a, b;

        public Rectangle point(Location a, Location b) {
            this.a = a;
            this.b = b;
            return this;
        }
    }

    public String keyword;
    public Boundary boundary;
    public int pageIndex, pageSize = 10;

    public SearchParam keyword(String keyword) {
        this.keyword = keyword;
        return this;
    }

    public SearchParam boundary(Boundary boundary) {
        this.boundary = boundary;
        return this;
    }

    public SearchParam page_index(int index) {
        pageIndex = index;
        return this;
    }

    public SearchParam page_size(int size) {
        pageSize = size;
        return this;
    }
}
