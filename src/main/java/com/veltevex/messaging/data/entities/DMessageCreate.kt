/*
 * Gson-mapped message with capitalized JSON keys; every field has a default, so it can be built
 * empty and filled in later.
 */
package com.veltevex.messaging.data.entities

import com.google.gson.annotations.SerializedName

/**
 * Attachments go as Int ids here, unlike DMessageDetails.
 */
data class DMessageCreate(
    @SerializedName("ChatId")
    override val chatId: Int? = null,

    @SerializedName("Text")
    override var text: String = "",

    @SerializedName("Date")
    override val date: String? = null,

    @SerializedName("Lat")
    override var lat: Double? = -1.0,

    @SerializedName("Long")
    override var long: Double? = -1.1,

    @SerializedName("Attachments")
    var attachments: List<Int> = emptyList(),
) : MessageBase
