package com.veltevex.repository.model;

import com.google.gson.annotations.SerializedName;

/**
 * A forced notification to a user; queued as "ALERT-MODEL" while the server can't be reached.
 */
public class AlertUserModel {
    @SerializedName("UUID")
    public String mUUID;
}
