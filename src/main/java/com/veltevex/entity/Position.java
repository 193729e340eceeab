/*
 * Gson-mapped base position with coordinates, altitude and a timestamp held as a formatted string;
 * Alert extends it.
 */
package com.veltevex.entity;

import com.veltevex.utils.Utils;
import com.google.gson.annotations.SerializedName;

public class Position {
    @SerializedName("Latitude")
    private double latitude;

    @SerializedName("Longitude")
    private double longitude;

    @SerializedName("Altitude")
    private double altitude;

    @SerializedName("Timestamp")
    private String timestamp;

    //this will return empty object on use Gson fromJson()
    Position() {
    }

    public Position(double latitude, double longitude, double altitude, long timestamp) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        // The epoch-style long is converted once here, so the field is serialized as a string
        // rather than a number.
        this.timestamp = Utils.convertTime(timestamp, true);
    }

    /**
     * Only latitude and longitude are readable; altitude and timestamp are exposed only through
     * serialization.
     */
    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
