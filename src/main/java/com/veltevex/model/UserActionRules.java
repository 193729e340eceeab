/*
 * Gson-mapped set of action rules, working days and tracking KML ids; the boxed all-time flag
 * stays null when absent from the JSON.
 */
package com.veltevex.model;

import com.google.gson.annotations.SerializedName;

public class UserActionRules {

    @SerializedName("ActionRules")
    public ActionRule[] mActionRules;
    @SerializedName("WorkingDays")
    public WorkingDay[] mWorkingDays;
    @SerializedName("TrackingKMLs")
    public int[] mTrackingKml;
    @SerializedName("TrackActionRulesAllTime")
    public Boolean mTrackActionRulesAllTime;

}
