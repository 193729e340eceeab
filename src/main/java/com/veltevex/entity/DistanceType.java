/*
 * Distance bands, each pairing an upper threshold in metres with a sort order and a raw sound
 * resource, and a lookup that maps a measured distance to its band.
 */
package com.veltevex.entity;

import com.veltevex.R;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;

public enum DistanceType implements Serializable {
    INSIDE(0f, 1, R.raw.alarm_sound),
    TWENTY_FIVE_METERS(25f, 2, R.raw.alarm_sound_25),
    FIFTY_METERS(50f, 3, R.raw.alarm_sound_50),
    /**
     * Sound id 0 means this band has no alarm resource.
     */
    OUTSIDE(Float.MAX_VALUE, 4, 0);


    private float distance;
    private int order;
    private int soundId;

    DistanceType(float distance, int order, int soundId) {
        this.distance = distance;
        this.order = order;
        this.soundId = soundId;
    }

    public int getOrder() {
        return order;
    }

    public float getDistance() {
        return distance;
    }

    public int getSoundId() {
        return soundId;
    }

    /**
     * Sorts a fresh copy from values() by order, then returns the first band whose threshold is at
     * least the input: 30 gives FIFTY_METERS, a negative value gives INSIDE. NaN or infinity fails
     * every comparison and yields null.
     */
    public static DistanceType getDistance(float distance) {
        DistanceComparator comparator = new DistanceComparator();
        DistanceType[] types = DistanceType.values();
        Arrays.sort(types, comparator);
        for (DistanceType distanceType : types) {
            if (distance <= distanceType.getDistance()) {
                return distanceType;
            }
        }
        return null;
    }

    static class DistanceComparator implements Comparator<DistanceType> {

        public int compare(DistanceType o1,
                           DistanceType o2) {
            return (o1.getOrder() - o2.getOrder());
        }
    }
}
