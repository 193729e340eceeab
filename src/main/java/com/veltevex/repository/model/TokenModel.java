package com.veltevex.repository.model;

import com.google.gson.annotations.SerializedName;

/**
 * The bearer token the server hands out on authentication and on a project switch.
 */
public class TokenModel {
    @SerializedName("Token")
    public String mToken;
}
