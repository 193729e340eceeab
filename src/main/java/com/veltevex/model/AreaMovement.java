/*
 * Gson-mapped rule for a movement relative to an area, with an approach distance, the actions to
 * run and an expiry warning lead time. Value equality lets AreaMovementSet drop duplicate
 * movements and key its counters by hash.
 */
package com.veltevex.model;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.Objects;

public class AreaMovement {

    @SerializedName("MovementId")
    public int mMovementId;
    @SerializedName("ApproachDistance")
    public float mApproachDistance;
    @SerializedName("AreaMovementActions")
    public AreaMovementActions[] mAreaMovementActions;
    @SerializedName("WarnBeforeExpirationMinutes")
    public int warnBeforeExpirationMinutes = 0;


    public static final int sIndeterminate = 3;

    public AreaMovementType getType() {
        return AreaMovementType.fromValue(mMovementId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AreaMovement that = (AreaMovement) o;
        // Float.compare treats NaN as equal to itself and 0.0 as different from -0.0; the actions
        // array is compared element by element through AreaMovementActions.equals.
        return mMovementId == that.mMovementId &&
                Float.compare(that.mApproachDistance, mApproachDistance) == 0 &&
                Arrays.equals(mAreaMovementActions, that.mAreaMovementActions);
    }

    @Override
    public int hashCode() {
        int result = Objects.hash(mMovementId, mApproachDistance);
        result = 31 * result + Arrays.hashCode(mAreaMovementActions);
        return result;
    }

    public enum AreaMovementType {
        LEAVING,
        ENTERING,
        APPROACH,
        EXPIRE,
        NA;

        /**
         * Ids 0 to 3 map in declaration order; any other id, for example 4 or -1, gives NA.
         */
        public static AreaMovementType fromValue(int i) {
            switch (i) {
                case 0:
                    return LEAVING;
                case 1:
                    return ENTERING;
                case 2:
                    return APPROACH;
                case 3:
                    return EXPIRE;
            }
            return NA;
        }
    }

}
