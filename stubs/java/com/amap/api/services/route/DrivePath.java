// Stand-in for the AMap route SDK (not served here): one planned drive.
package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.List;

import standin.map.Places;

public class DrivePath {
    private final List<DriveStep> steps = new ArrayList<DriveStep>();
    private final float distance;

    /**
     * Each step here is a bare two-point segment, without AMap's road names and instructions.
     */
    DrivePath(double[][] route) {
        for (int i = 1; i < route[0].length; i++) {
            List<LatLonPoint> line = new ArrayList<LatLonPoint>();
            line.add(new LatLonPoint(route[0][i - 1], route[1][i - 1]));
            line.add(new LatLonPoint(route[0][i], route[1][i]));
            steps.add(new DriveStep(line));
        }
        distance = (float) Places.length(route);
    }

    public List<DriveStep> getSteps() {
        return steps;
    }

    /** Metres. */
    public float getDistance() {
        return distance;
    }

    /** Seconds, at 40 km/h. */
    public long getDuration() {
        return (long) (distance / (40 / 3.6));
    }
}
