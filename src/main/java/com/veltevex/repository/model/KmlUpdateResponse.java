package com.veltevex.repository.model;

import com.google.gson.annotations.SerializedName;
import com.veltevex.model.KmlFileResponseModel;

import java.util.List;

/**
 * One page of the server's KML list.
 */
public class KmlUpdateResponse {
    @SerializedName("Items")
    public List<KmlFileResponseModel> mItems;
    @SerializedName("Total")
    public int mTotal;
}
