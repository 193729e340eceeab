/*
 * Reports, for each KML line string, the distance from a position and whether the position lies
 * within 10 units of the line, in whatever unit LocationService.findDistance returns. setLines
 * must run before handleLocation, which fills and returns the same status array on every call,
 * reusing each status object.
 */
package com.veltevex.model.entity;

import com.veltevex.kml.KmlArea;
import com.veltevex.model.AbsKmlLayerPresenter;
import com.veltevex.service.LocationService;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.data.kml.KmlLayer;
import com.google.maps.android.data.kml.KmlLineString;

import java.util.List;

public class LineStringEntityPresenter extends AbsKmlLayerPresenter {
    private List<KmlLineString> mLines;
    private KmlArea.KmlAreaStatus[] mStatuses;
    public LineStringEntityPresenter(KmlLayer layer) {
        super(layer);
    }

    @Override
    public KmlArea.KmlAreaStatus[] handleLocation(LatLng position) {
        int length = mLines.size();
        for(int i = 0; i < length; i++) {
            // Slots start null after setLines; each gets its object on first use.
            if(mStatuses[i] == null) {
                mStatuses[i] = new KmlArea.KmlAreaStatus();
            }
            float distance = LocationService.findDistance(position, mLines.get(i).getGeometryObject());
            // todo should add properties parsing to get the radius
            boolean isInside = distance <= 10;
            if(!isInside) {
                // Outside, the distance is measured from the band's edge: 25 from the line gives
                // 15.
                distance -= 10;
            }

            mStatuses[i].mDistance = distance;
            mStatuses[i].mInside = isInside;
        }
        return mStatuses;
    }

    public void setLines(List<KmlLineString> lines) {
        mLines = lines;
        // Resized to the line count, so a new list also drops the old statuses.
        mStatuses = new KmlArea.KmlAreaStatus[mLines.size()];
    }
}
