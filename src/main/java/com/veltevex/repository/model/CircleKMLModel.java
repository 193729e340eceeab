/*
 * Holds a circular zone's title, color, blocking times, radius, center and alerting flag. Gson
 * writes each field under its SerializedName key, and Android passes the object between components
 * as a Parcelable. The parcel constructor reads the fields in exactly the order that writeToParcel
 * writes them.
 */
package com.veltevex.repository.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A circular zone the user draws, as sent to the server.
 */
public class CircleKMLModel implements Parcelable {
    @SerializedName("Title")
    public String mTitle;
    @SerializedName("Color")
    public String mColor;
    @SerializedName("StartTimeBlocking")
    public String mStartTimeBlocking;
    @SerializedName("EndTimeBlocking")
    public String mEndTimeBlocking;
    @SerializedName("Radius")
    public int mRadius;
    @SerializedName("Latitude")
    public double mLatitude;
    @SerializedName("Longitude")
    public double mLongitude;
    @SerializedName("AlertingEnabled")
    public boolean mAlertingEnabled;

    public CircleKMLModel(String title, String color, String startTimeBlocking, String endTimeBlocking,
                          int radius, double latitude, double longitude, boolean alertingEnabled) {
        mTitle = title;
        mColor = color;
        mStartTimeBlocking = startTimeBlocking;
        mEndTimeBlocking = endTimeBlocking;
        mRadius = radius;
        mLatitude = latitude;
        mLongitude = longitude;
        mAlertingEnabled = alertingEnabled;
    }

    /**
     * The reads must follow the order of writeToParcel; a new field has to go in at the same
     * position in both methods, or every later value is read into the wrong field.
     */
    protected CircleKMLModel(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readInt(),
                in.readDouble(), in.readDouble(), in.readInt() == 1);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mTitle);
        dest.writeString(mColor);
        dest.writeString(mStartTimeBlocking);
        dest.writeString(mEndTimeBlocking);
        dest.writeInt(mRadius);
        dest.writeDouble(mLatitude);
        dest.writeDouble(mLongitude);
        // The boolean travels as an int: the reader compares it with 1, so 1 reads back as true
        // and any other value as false.
        dest.writeInt(mAlertingEnabled ? 1 : 0);
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel carries no file descriptors.
        return 0;
    }

    /**
     * Parcel uses this to rebuild instances from the constructor above; newArray makes typed
     * arrays of the requested size.
     */
    public static final Creator<CircleKMLModel> CREATOR = new Creator<CircleKMLModel>() {
        @Override
        public CircleKMLModel createFromParcel(Parcel in) {
            return new CircleKMLModel(in);
        }

        @Override
        public CircleKMLModel[] newArray(int size) {
            return new CircleKMLModel[size];
        }
    };
}
