/*
 * A read-only id and name pair that Gson maps from the JSON keys Id and Name.
 */
package com.veltevex.messaging.data.entities

import com.google.gson.annotations.SerializedName

data class BaseIdName(
    @SerializedName("Id")
    val id: Int,
    @SerializedName("Name")
    val name: String,
)
