/*
 * A Gson-mapped attachment record whose mutable fields come from the JSON keys Id, Name and Url.
 */
package com.veltevex.messaging.data.entities

import com.google.gson.annotations.SerializedName

data class Attachment(
    @SerializedName("Id")
    var id: Int,
    @SerializedName("Name")
    var name: String,
    @SerializedName("Url")
    var url: String
)
