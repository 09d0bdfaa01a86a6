// Stand-in for the AMap route SDK (not served here): the planned drives.
package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.List;

import standin.map.Places;

public class DriveRouteResult {
    private final LatLonPoint start, target;
    private final List<DrivePath> paths = new ArrayList<DrivePath>();

    DriveRouteResult(LatLonPoint start, LatLonPoint target) {
        this.start = start;
        this.target = target;
        // Always one path here; AMap may return several, by strategy.
        paths.add(new DrivePath(Places.drive(start.getLatitude(), start.getLongitude(), target.getLatitude(),
                target.getLongitude())));
    }

    public List<DrivePath> getPaths() {
        return paths;
    }

    public LatLonPoint getStartPos() {
        return start;
    }

    public LatLonPoint getTargetPos() {
        return target;
    }
}
