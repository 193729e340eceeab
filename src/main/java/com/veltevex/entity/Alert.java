/*
 * Alert records that are Gson-serialized alongside a Position, carrying a numeric alert type plus
 * optional approach, KML and version fields. The int in alertType is turned back into an AlertType
 * constant through the AlertType.valueOf(int) lookup. Both value constructors format the dismiss
 * time through setDismissTimestamp, so it is stored as a string like the position timestamp.
 */
package com.veltevex.entity;

import com.veltevex.utils.Utils;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Alert extends Position {
    @Expose
    public String mUUID;

    @SerializedName("AlertType")
    public int alertType;

    @SerializedName("ApproachDistance")
    public Integer mApproachDistance = null;

    @SerializedName("KMLId")
    public Integer mKmlId = null;

    @SerializedName("GlobalKMLName")
    public String mGlobalKMLName = null;

    @SerializedName("AppVersion")
    public String mAppVersion = null;

    @SerializedName("DismissTimestamp")
    public String dismissTimestamp;

    public static final String TYPE = "type";
    public static final String COUNT = "count";

    /**
     * GPS_NO_ACTION reuses GPS_TURNED_OFF's value 4, so a lookup of 4 returns GPS_TURNED_OFF
     * because that constant is declared first.
     */
    public enum AlertType {
        NONE(-1),
        GPS_TURNED_OFF(4),
        GPS_TURNED_ON(5),
        GPS_NO_ACTION(GPS_TURNED_OFF.value),
        USER_OPENED_APP(6),
        USER_CLOSED_APP(7),
        FALL_DETECTION(8),
        SOS_BUTTON(9),
        AUTO_VIGILANCE_CHECK(10),
        NO_MOVEMENT_DETECTION(11);

        public int value;

        AlertType(int value) {
            this.value = value;
        }

        /**
         * Overloads the built-in valueOf(String); scans constants in declaration order and falls
         * back to NONE for unknown codes, e.g. 12 gives NONE.
         */
        public static AlertType valueOf(int value) {
            AlertType alertType = NONE;

            for (AlertType aT : AlertType.values()) {
                if (aT.value == value) {
                    alertType = aT;
                    break;
                }
            }
            return alertType;
        }
    }

    //for GSON
    public Alert() {

    }

    public Alert(int alertType, double latitude, double longitude, double altitude, long timestamp, long dismissTimestamp, String appVersion) {
        super(latitude, longitude, altitude, timestamp);
        this.alertType = alertType;
        this.mAppVersion = appVersion;

        setDismissTimestamp(dismissTimestamp);
    }

    //without location
    public Alert(long timestamp, int alertType, String appVersion) {
        // Zero coordinates stand in for the missing location, and the dismiss time is set to the
        // same timestamp as the alert.
        super(0, 0, 0, timestamp);
        this.alertType = alertType;
        this.mAppVersion = appVersion;

        setDismissTimestamp(timestamp);
    }

    public Alert.AlertType getType() {
        return AlertType.valueOf(alertType);
    }

    public void setDismissTimestamp(Long timeStamp) {
        this.dismissTimestamp = Utils.convertTime(timeStamp, true);
    }
}
