/*
 * Pairs a message with a task id, read from JSON keys Message and TaskId.
 */
package com.veltevex.entity

import com.google.gson.annotations.SerializedName

data class TaskUpdatedNotification(
    @SerializedName("Message") var message: String,
    @SerializedName("TaskId") var taskId: Int,
)
