/*
 * Reduces a list of KML polygons to a single status: inside if the position falls within any
 * polygon's outer boundary, otherwise the smallest distance to any polygon. setPoligones must run
 * before handleLocation because it creates the one-slot status array, which is reset and reused on
 * each call.
 */
package com.veltevex.model.entity;

import com.veltevex.kml.KmlArea;
import com.veltevex.model.AbsKmlLayerPresenter;
import com.veltevex.service.LocationService;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.data.kml.KmlLayer;
import com.google.maps.android.data.kml.KmlPolygon;

import java.util.ArrayList;
import java.util.List;

public class PoligoneEntityPresenter extends AbsKmlLayerPresenter {
    private List<KmlPolygon> mPoligones = new ArrayList<>();
    private KmlArea.KmlAreaStatus[] mStatuses;

    public PoligoneEntityPresenter(KmlLayer layer) {
        super(layer);
    }

    public void setPoligones(List<KmlPolygon> poligones) {
        mPoligones = poligones;
        // One slot whatever the polygon count, since all polygons fold into one status.
        mStatuses = new KmlArea.KmlAreaStatus[1];
    }

    @Override
    public KmlArea.KmlAreaStatus[] handleLocation(LatLng position) {
        int length = mPoligones.size();
        // A stored distance of 0 afterwards means no distance has been recorded yet in this call.
        resetStatuses();
        for(int i = 0; i < length; i++) {
            if(mStatuses[0] == null) {
                mStatuses[0] = new KmlArea.KmlAreaStatus();
            }
            List<LatLng> points = mPoligones.get(i).getOuterBoundaryCoordinates();
            float distance = LocationService.findDistance(position, points);
            // The third argument selects geodesic edges; the first containing polygon ends the
            // search with its own distance. Holes are not considered.
            if(PolyUtil.containsLocation(position, points, true)) {
                mStatuses[0].mDistance = distance;
                mStatuses[0].mInside = true;
                return mStatuses;
            } else if(mStatuses[0].mDistance == 0) {
                mStatuses[0].mDistance = distance;
                mStatuses[0].mInside = false;
            } else if(distance < mStatuses[0].mDistance) {
                mStatuses[0].mDistance = distance;
                mStatuses[0].mInside = false;
            }
        }
        return mStatuses;
    }

    private void resetStatuses() {
        for(KmlArea.KmlAreaStatus status : mStatuses) {
            if(status != null) {
                status.mDistance = 0;
                status.mInside = false;
            }
        }
    }
}
