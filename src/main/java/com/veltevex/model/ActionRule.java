/*
 * Gson-mapped action rule whose integer ProfileAction is turned into an Action constant, with NONE
 * as the fallback.
 */
package com.veltevex.model;

import com.google.gson.annotations.SerializedName;

public class ActionRule {

    @SerializedName("Interval")
    public int mInterval;
    @SerializedName("LogEvent")
    public boolean mLogEvent;
    @SerializedName("SendAlertToUsers")
    public boolean mSendAlertToUsers;
    @SerializedName("ProfileAction")
    public int mProfileAction;

    public Action getAction() {
        return Action.valueOf(mProfileAction);
    }

    public enum Action {

        FALL_DETECTION("Fall Detection"),
        SOS_BUTTON("SOS Button Pressed"),
        AUTO_VIGILANCE_CHECK("Lone Working Management"),
        NO_MOVEMENT_DETECTED("No Movement Detected"),
        NONE("None");

        public String title;

        Action(String title) {
            this.title = title;
        }

        /**
         * Matches i against ordinals, so the declaration order fixes the mapping: 0 gives
         * FALL_DETECTION, 1 gives SOS_BUTTON, and any value without a constant before NONE, such
         * as 7 or -1, falls back to NONE.
         */
        public static Action valueOf(int i) {
            Action result = NONE;
            Action[] values = values();
            for (Action action : values) {
                if (i == action.ordinal()) {
                    result = action;
                    break;
                }
            }
            return result;
        }
    }

}
