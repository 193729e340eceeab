/*
 * Holds one chat summary for Gson, pairing the shared ChatBase flags with the chat's last message
 * as a full DMessageDetails rather than an id.
 */
package com.veltevex.messaging.data.entities

import com.google.gson.annotations.SerializedName

data class DChatList(
    @SerializedName("Id")
    override val id:Int,
    @SerializedName("Subject")
    override val subject:String,
    @SerializedName("IsRead")
    override val isRead:Boolean?,
    @SerializedName("IsStarred")
    override val isStarred:Boolean,
    @SerializedName("IsTrashed")
    override val isTrashed:Boolean?,
    @SerializedName("LastMessage")
    val lastMessage: DMessageDetails,
    ):ChatBase
