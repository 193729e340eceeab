/*
 * Pairs one KML polygon with its owning area and keeps a counter of intersections. hasIntercection
 * tests a location against the outer boundary only, using geodesic edges, so holes are ignored.
 */
package com.veltevex.kml;

import android.location.Location;

import com.google.maps.android.PolyUtil;
import com.google.maps.android.data.kml.KmlPolygon;

public class KmlPolygonData {

    private KmlPolygon mPoligon;
    private KmlArea mArea;
    private int mIntercection;

    public KmlPolygonData(KmlArea area, KmlPolygon poligon) {
        this.mArea = area;
        this.mPoligon = poligon;
        mIntercection = 0;
    }

    public boolean hasIntercection(Location location) {
        return PolyUtil.containsLocation(
                location.getLatitude(),
                location.getLongitude(),
                mPoligon.getOuterBoundaryCoordinates(), true);
    }

    public void incrementIntercection() {
        mIntercection++;
    }

    public void decrementIntercection() {
        // The counter never drops below 1 here: 3 becomes 2, 2 becomes 1, and 1 or 0 stay
        // unchanged.
        if(mIntercection-1 > 0) {
            mIntercection--;
        }
    }

    public int getTotalIntercection() {
        return mIntercection;
    }

    public KmlArea getArea() {
        return mArea;
    }

    public KmlPolygon getPoligon() {
        return mPoligon;
    }
}
