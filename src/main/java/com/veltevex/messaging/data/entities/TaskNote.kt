/*
 * One note on a task, parsed from JSON, with its text, author name, date string and IsEditable
 * flag.
 */
package com.veltevex.messaging.data.entities

import com.google.gson.annotations.SerializedName

data class TaskNote(
    @SerializedName("Id")
    val id: Int,
    @SerializedName("Text")
    val text: String,
    @SerializedName("Username")
    val username: String,
    @SerializedName("Date")
    val date: String,
    @SerializedName("IsEditable")
    val isEditable: Boolean
)
