/*
 * Credentials and project id sent for authentication, mapped by Gson and passed between Android
 * components as a Parcelable.
 */
package com.veltevex.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class AuthenticateModel implements Parcelable {

    public AuthenticateModel() {
    }

    /**
     * Fields are read in the same order writeToParcel writes them, email, password, then project
     * id; changing one order without the other mixes up the values.
     */
    protected AuthenticateModel(Parcel in) {
        mEmail = in.readString();
        mPassword = in.readString();
        projectId = in.readInt();
    }

    @SerializedName("Email")
    public String mEmail;
    @SerializedName("Password")
    public String mPassword;
    @SerializedName("ProjectId")
    public int projectId;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mEmail);
        dest.writeString(mPassword);
        dest.writeInt(projectId);

    }

    /**
     * Required by the Parcelable contract to rebuild single instances and arrays from a Parcel.
     */
    public static final Creator<AuthenticateModel> CREATOR = new Creator<AuthenticateModel>() {
        @Override
        public AuthenticateModel createFromParcel(Parcel in) {
            return new AuthenticateModel(in);
        }

        @Override
        public AuthenticateModel[] newArray(int size) {
            return new AuthenticateModel[size];
        }
    };

}
