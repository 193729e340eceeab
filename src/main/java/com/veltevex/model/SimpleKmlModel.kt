/*
 * Gson maps the KmlId and IsGlobal JSON fields into id and isGlobal.
 */
package com.veltevex.model

import com.google.gson.annotations.SerializedName

data class SimpleKmlModel(
    @SerializedName("KmlId")
    val id: Int,
    @SerializedName("IsGlobal")
    val isGlobal: Boolean
)
