/*
 * Gson-mapped message as read back, with sender name, an IsMy flag and full attachment objects
 * alongside the text, date and coordinates.
 */
package com.veltevex.messaging.data.entities

import com.google.gson.annotations.SerializedName

/**
 * Its non-null overrides narrow the nullable properties declared by MessageBase.
 */
data class DMessageDetails(
    @SerializedName("ChatId")
    override val chatId: Int,

    @SerializedName("Date")
    override val date: String?,

    @SerializedName("Text")
    override val text: String,

    @SerializedName("Lat")
    override val lat: Double,

    @SerializedName("Long")
    override val long: Double,

    @SerializedName("UserName")
    val userName: String,

    @SerializedName("IsMy")
    val isMy: Boolean,

    @SerializedName("HasAttachments")
    val hasAttachments: Boolean,

    @SerializedName("Attachments")
    val attachments: List<Attachment>
) : MessageBase
