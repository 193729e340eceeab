/*
 * Holds one task's full detail, which Gson fills from the capitalized JSON keys named in each
 * SerializedName, such as "Id" or "ParentTaskId".
 */
package com.veltevex.messaging.data.entities

import com.google.gson.annotations.SerializedName

/**
 * Only status is a var, so it can be changed in place; the parent task, its id and the creator may
 * be null, and all dates stay unparsed strings.
 */
data class TaskDetailsItem(
    @SerializedName("Id")
    val id: Int,
    @SerializedName("Name")
    val name: String,
    @SerializedName("Description")
    val description: String,
    @SerializedName("Status")
    var status: Int,
    @SerializedName("Users")
    val users: List<String>,
    @SerializedName("ParentTaskName")
    val parentTaskName: String?,
    @SerializedName("ParentTaskId")
    val parentTaskId: Int?,
    @SerializedName("StartDate")
    val startDate: String,
    @SerializedName("EndDate")
    val endDate: String,
    @SerializedName("PlannedCompleteDate")
    val plannedCompleteDate: String,
    @SerializedName("CreatedBy")
    val createdBy:String?,
    @SerializedName("Groups")
    val groups: List<String>

)
