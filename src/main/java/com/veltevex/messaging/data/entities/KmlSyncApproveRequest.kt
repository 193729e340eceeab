/*
 * Single-flag Gson body that reports a sync result under the IsSuccess key.
 */
package com.veltevex.messaging.data.entities

import com.google.gson.annotations.SerializedName

data class KmlSyncApproveRequest(
    @SerializedName("IsSuccess")
    val isSuccess: Boolean
)
