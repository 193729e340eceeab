package com.veltevex.repository.model;

import com.google.gson.annotations.SerializedName;

/**
 * The device's push token, sent to the server.
 */
public class FirebaseTokenModel {
    @SerializedName("Token")
    public String mToken;
}
