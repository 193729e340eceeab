/*
 * Gson-mapped device record holding a PIN, a display name and a serial.
 */
package com.veltevex.model;

import com.google.gson.annotations.SerializedName;

public class DevicePinModel {
    @SerializedName("PIN")
    public String pin;
    @SerializedName("Name")
    public String name;
    @SerializedName("Serial")
    public String serial;
}
