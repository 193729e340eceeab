/*
 * Mutable holder pairing a DistanceType band with a measured distance, plus optional location,
 * accuracy and actual distance that callers attach afterwards.
 */
package com.veltevex.entity;

import android.location.Location;

public class Distance {
    private Float distance;
    private DistanceType distanceType;
    private Location location;
    private Float accuracy;
    private Float actualDistance;

    public Distance(DistanceType distanceType, Float distance) {
        this.distanceType = distanceType;
        this.distance = distance;
    }

    public DistanceType getDistanceType() {
        return distanceType;
    }

    /**
     * A null stored distance reads as 0f, so callers never unbox null here.
     */
    public float getDistance() {
        return distance == null ? 0f : distance;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }

    /**
     * Stays null until setAccuracy is called; unlike getDistance there is no default.
     */
    public Float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(Float accuracy) {
        this.accuracy = accuracy;
    }

    public Float getActualDistance() {
        return actualDistance;
    }

    public void setActualDistance(Float actualDistance) {
        this.actualDistance = actualDistance;
    }
}
