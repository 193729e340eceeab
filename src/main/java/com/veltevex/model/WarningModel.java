/*
 * Immutable record of a warning about a KML area: the distance, the location that raised it,
 * whether it is silent and which movement type applies.
 */
package com.veltevex.model;

import android.location.Location;

import com.veltevex.entity.Distance;
import com.veltevex.kml.KmlArea;

public class WarningModel {
    public final KmlArea mKmlArea;
    public final Distance mDistance;
    public final Location mLocation;
    public final float mLocationDistance;
    public final boolean mIsSilent;
    public final AreaMovement.AreaMovementType movementType;

    public WarningModel(KmlArea kmlArea, Distance distance, Location location, float locationDistance, boolean isSilent, AreaMovement.AreaMovementType type) {
        mKmlArea = kmlArea;
        mDistance = distance;
        mLocation = location;
        mLocationDistance = locationDistance;
        mIsSilent = isSilent;
        movementType = type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof WarningModel)) return false;
        WarningModel model = (WarningModel) o;
        // Equality ignores mIsSilent and movementType, so warnings that differ only there are
        // equal; all four compared fields must be non-null.
        return mKmlArea.equals(model.mKmlArea) &&
                mDistance.equals(model.mDistance) &&
                mLocation.equals(model.mLocation) && mLocationDistance ==
                model.mLocationDistance;
    }

    @Override
    public int hashCode() {
        // The location distance is truncated to int, so 12.9 adds 12, and equal distances still
        // hash alike.
        return mKmlArea.hashCode() + mDistance.hashCode() + mLocation.hashCode() + (int) mLocationDistance;
    }
}
