/*
 * Gson-mapped device record whose fields stay mutable after parsing; IdEncoded is the only
 * nullable field, and no field has a default.
 */
package com.veltevex.messaging.data.entities

import com.google.gson.annotations.SerializedName

data class DecodedDeviceEntity(
    @SerializedName("Serial")
    var serial: String,
    @SerializedName("Name")
    var name: String,
    @SerializedName("PIN")
    var pin: String,
    @SerializedName("IdEncoded")
    var idEncoded: String?,
    @SerializedName("IsAvailable")
    var isAvailable: Boolean,
    @SerializedName("Address")
    var address: String
)
