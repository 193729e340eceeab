package com.veltevex.messaging.data.entities

import com.google.gson.annotations.SerializedName

/**
 * Chat as returned with full detail. Related users, shapes and tasks arrive as id-name pairs, not
 * bare ids.
 */
data class DChatDetails(
    @SerializedName("Id")
    override val id:Int,
    @SerializedName("Subject")
    override val subject:String,
    @SerializedName("IsRead")
    override val isRead: Boolean?,
    @SerializedName("IsStarred")
    override val isStarred:Boolean,
    @SerializedName("IsTrashed")
    override val isTrashed:Boolean?,
    @SerializedName("Users")
    val users:List<BaseIdName>,
    @SerializedName("RelatedShapes")
    val relatedShapes:List<BaseIdName>,
    @SerializedName("RelatedUsers")
    val relatedUsers:List<BaseIdName>,
    @SerializedName("RelatedTasks")
    val relatedTasks:List<BaseIdName>
):ChatBase
