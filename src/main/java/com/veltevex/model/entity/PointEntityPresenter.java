/*
 * Reports, for each KML point, the distance from a position and whether the position lies within 1
 * unit of it, in whatever unit LocationService.findDistance returns. setPoints must run before
 * handleLocation, which fills and returns the same status array on every call, reusing each status
 * object.
 */
package com.veltevex.model.entity;

import com.veltevex.kml.KmlArea;
import com.veltevex.model.AbsKmlLayerPresenter;
import com.veltevex.service.LocationService;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.data.kml.KmlLayer;
import com.google.maps.android.data.kml.KmlPoint;

import java.util.List;

public class PointEntityPresenter extends AbsKmlLayerPresenter {
    private List<KmlPoint> mPoints;
    private KmlArea.KmlAreaStatus[] mStatuses;

    public PointEntityPresenter(KmlLayer layer) {
        super(layer);
    }

    @Override
    public KmlArea.KmlAreaStatus[] handleLocation(LatLng position) {
        int length = mPoints.size();
        for(int i = 0; i < length; i++) {
            // Slots start null after setPoints; each gets its object on first use.
            if(mStatuses[i] == null) {
                mStatuses[i] = new KmlArea.KmlAreaStatus();
            }
            float distance = LocationService.findDistance(position, mPoints.get(i).getGeometryObject());
            // todo should add properties parsing to get the radius
            boolean isInside = distance <= 1;
            if(!isInside) {
                // Outside, the distance is counted from the 1-unit edge: 4 from the point gives 3.
                distance -= 1;
            }

            mStatuses[i].mDistance = distance;
            mStatuses[i].mInside = isInside;
        }
        return mStatuses;
    }

    public void setPoints(List<KmlPoint> points) {
        mPoints = points;
        mStatuses = new KmlArea.KmlAreaStatus[mPoints.size()];
    }
}
