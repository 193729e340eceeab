/*
 * Decides, for one position, whether it lies inside a circular exclusion zone and how far it is
 * from the zone's edge. handleLocation fills and returns the same one-element status array on
 * every call.
 */
package com.veltevex.model.entity;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.data.AggregateAreaListener;
import com.veltevex.kml.KmlArea;
import com.veltevex.model.AbsKmlLayerPresenter;
import com.veltevex.model.ExclusionZoneLayer;

/**
 * A circular exclusion zone: the distance to its edge, and inside within the radius.
 */
public class ExclusionZoneKmlPresenter extends AbsKmlLayerPresenter {
    /**
     * One status object reused on every call, so a caller that keeps the array sees it overwritten
     * by the next location.
     */
    private final KmlArea.KmlAreaStatus[] mStatuses = {new KmlArea.KmlAreaStatus()};

    public ExclusionZoneKmlPresenter(ExclusionZoneLayer layer) {
        super(layer);
    }

    @Override
    public KmlArea.KmlAreaStatus[] handleLocation(LatLng latLng) {
        ExclusionZoneLayer layer = (ExclusionZoneLayer) mLayer;
        float[] distance = new float[1];
        Location.distanceBetween(latLng.latitude, latLng.longitude, layer.getPosition().latitude, layer.getPosition().longitude, distance);
        mStatuses[0].mInside = distance[0] <= layer.getRadius();
        // Gives the distance to the circle's edge from either side: with a 100 m radius, a point
        // 130 m away gives 30, and a point 70 m away also gives 30 but counts as inside.
        mStatuses[0].mDistance = Math.abs(distance[0] - (float) layer.getRadius());
        return mStatuses;
    }

    public void onFeatureClickListener(AggregateAreaListener listener) {
        mLayer.setOnFeatureClickListener(listener);
    }
}
