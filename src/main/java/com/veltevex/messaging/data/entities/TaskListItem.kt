/*
 * A shorter task summary that reads the same capitalized JSON keys as the detailed task form.
 */
package com.veltevex.messaging.data.entities

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * It implements java.io.Serializable, so an instance can be passed wherever a Serializable value
 * is required.
 */
data class TaskListItem(
    @SerializedName("Id")
    val id: Int,
    @SerializedName("Name")
    val name: String,
    @SerializedName("Description")
    val description: String,
    @SerializedName("Status")
    val status: Int,
    @SerializedName("PlannedCompleteDate")
    val plannedCompleteDate: String
) : Serializable
