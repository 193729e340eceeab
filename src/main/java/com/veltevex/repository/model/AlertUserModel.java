package com.veltevex.repository.model;

import com.google.gson.annotations.SerializedName;

/**
 * A forced notification: the server warns the users a zone's movement action names. Queued as
 * "ALERT-MODEL" while the server can't be reached.
 */
public class AlertUserModel {
    /**
     * Not set by the constructor; stays null until assigned.
     */
    @SerializedName("UUID")
    public String mUUID;
    @SerializedName("KMLId")
    public int mKmlId;
    @SerializedName("AreaMovementActionId")
    public int mActionId;

    public AlertUserModel(int kmlId, int actionId) {
        mKmlId = kmlId;
        mActionId = actionId;
    }
}
