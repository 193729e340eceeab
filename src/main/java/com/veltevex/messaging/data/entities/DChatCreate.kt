/*
 * Describes a new chat as Gson fields with capitalized JSON keys; every field has a default, so an
 * instance can be built empty and then filled in.
 */
package com.veltevex.messaging.data.entities

import com.google.gson.annotations.SerializedName

/**
 * Users and the related shapes, tasks and users are bare Int ids here, unlike the id-name pairs in
 * DChatDetails; id defaults to null.
 */
data class DChatCreate(
    @SerializedName("Id")
    override val id:Int?=null,
    @SerializedName("Subject")
    override var subject:String="",
    @SerializedName("IsRead")
    override val isRead:Boolean?=false,
    @SerializedName("IsStarred")
    override var isStarred:Boolean=false,
    @SerializedName("IsTrashed")
    override val isTrashed:Boolean?=false,
    @SerializedName("Message")
    val message: DMessageCreate=DMessageCreate(),
    @SerializedName("Users")
    var users:List<Int> = listOf(),
    @SerializedName("RelatedShapes")
    var relatedShapes: List<Int> = listOf(),
    @SerializedName("RelatedTasks")
    var relatedTasks: List<Int> = listOf(),
    @SerializedName("RelatedUsers")
    var relatedUsers: List<Int> = listOf()
):ChatBase
