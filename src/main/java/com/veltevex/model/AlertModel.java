/*
 * Gson-mapped alert carrying a custom alert type and a message text.
 */
package com.veltevex.model;

import com.google.gson.annotations.SerializedName;

public class AlertModel {
    @SerializedName("CustomAlertType")
    public String customAlert;
    @SerializedName("Message")
    public String mMessage;
}
