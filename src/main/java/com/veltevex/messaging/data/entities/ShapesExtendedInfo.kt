/*
 * Gson-mapped id and name pair read from the Id and Name keys.
 */
package com.veltevex.messaging.data.entities

import com.google.gson.annotations.SerializedName

data class ShapesExtendedInfo(
    @SerializedName("Id")
    val id: Int,
    @SerializedName("Name")
    val name: String
)
