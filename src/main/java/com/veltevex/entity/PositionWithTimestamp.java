/*
 * Gson-mapped position report sent with bearing, battery, tracking flags, KML ids and the device
 * source. The constructor fills the core fields and formats the timestamp; the remaining public
 * fields keep their Java defaults (null, false or 0) until callers assign them.
 */
package com.veltevex.entity;

import android.location.Location;

import com.veltevex.utils.Utils;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings("FieldCanBeLocal")public class PositionWithTimestamp {
    @SerializedName("Latitude")
    private double latitude;

    @SerializedName("Longitude")
    private double longitude;

    @SerializedName("Altitude")
    public double mAltitude;

    @SerializedName("Direction")
    public double mBearing;

    @SerializedName("Timestamp")
    private String timestamp;

    @SerializedName("StopTracking")
    public Boolean mStopTracking;

    @SerializedName("MobilePositionType")
    public Integer mobilePositionType;

    @SerializedName("KMLIdList")
    public Integer[] mKmlIds;

    /**
     * Holds a LocationSourceType ordinal, so reordering that enum changes the serialized numbers.
     */
    @SerializedName("BluetoothDeviceType")
    public int sourceType;

    @SerializedName("IsObsoleteData")
    public Boolean isObsoleteData;

    @Expose
    public String mUUID;

    @SerializedName("Battery")
    public double mBattery;

    @SerializedName("WarnPortal")
    public boolean warnPortal;

    /**
     * sourceType must be non-null because its ordinal is read.
     */
    public PositionWithTimestamp(double latitude, double longitude, double altitude,
                                 double direction, long timestamp, Boolean stopTracking,
                                 Integer mobilePositionType, LocationSourceType sourceType) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.mAltitude = altitude;
        this.mBearing = direction;

        this.mStopTracking = stopTracking;
        this.mobilePositionType = mobilePositionType;
        this.timestamp = Utils.convertTime(timestamp, true);
        // Stores NA as 0, Bluetooth as 1 and Mobile as 2.
        this.sourceType = sourceType.ordinal();
    }

    public enum LocationSourceType {
        NA,
        Bluetooth,
        Mobile;

        /**
         * A provider of "tracker" maps to Bluetooth and any other provider to Mobile; switching on
         * a String throws NullPointerException if the provider is null.
         */
        public static LocationSourceType fromLocation(Location location) {
            switch (location.getProvider()) {
                case "tracker":
                    return Bluetooth;
                default:
                    return Mobile;
            }
        }
    }

    public enum MobilePositionType {
        LastPosition, FirstPosition, GeneralPosition
    }
}
