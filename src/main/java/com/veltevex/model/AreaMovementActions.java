/*
 * Gson-mapped action attached to an area movement, with optional repeat settings held as boxed
 * values so that keys absent from the JSON stay null. Equality and hash cover every field, so
 * arrays of these compare by content inside AreaMovement.
 */
package com.veltevex.model;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class AreaMovementActions {

    @SerializedName("ActionId")
    public int mActionId;
    @SerializedName("Id")
    public int mId;
    @SerializedName("RepeatAlert")
    public Boolean mRepeatAlert;
    @SerializedName("IsPeriodicalRepeatAlert")
    public Boolean isPeriodicalRepeatAlert;
    @SerializedName("CustomAlert")
    public String mCustomAlert;
    @SerializedName("RepeatAlertInterval")
    public Integer repeatAlertInterval;

    public enum AreaMovementActionType {
        NA(-1),
        WARN_USER(0),
        LOG_EVENT(1),
        SEND_WARN_USER(3);

        /**
         * fromValue switches on literal codes rather than reading this field, so a new constant
         * needs both its value and a matching case.
         */
        final int value;

        AreaMovementActionType(int i) {
            value = i;
        }

        /**
         * Code 2 has no constant and, like any unknown code, returns NA.
         */
        public static AreaMovementActionType fromValue(int i) {
            switch (i) {
                case 0:
                    return WARN_USER;
                case 1:
                    return LOG_EVENT;
                case 3:
                    return SEND_WARN_USER;
                default:
                    return NA;
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // A subclass instance can also pass this instanceof check; the Objects.equals calls below
        // treat two null boxed fields as equal.
        if (!(o instanceof AreaMovementActions)) return false;
        AreaMovementActions that = (AreaMovementActions) o;
        return mActionId == that.mActionId &&
                mId == that.mId &&
                Objects.equals(mCustomAlert, that.mCustomAlert) &&
                Objects.equals(mRepeatAlert, that.mRepeatAlert) &&
                Objects.equals(isPeriodicalRepeatAlert, that.isPeriodicalRepeatAlert) &&
                Objects.equals(repeatAlertInterval, that.repeatAlertInterval);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mActionId, mId, mCustomAlert, mRepeatAlert, isPeriodicalRepeatAlert, repeatAlertInterval);
    }

}
