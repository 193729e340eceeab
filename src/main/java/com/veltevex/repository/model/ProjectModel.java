package com.veltevex.repository.model;

import com.google.gson.annotations.SerializedName;

/**
 * A project the user may work in, as the server lists it.
 */
public class ProjectModel {
    @SerializedName("Id")
    public int mId;
    @SerializedName("Name")
    public String mName;
}
