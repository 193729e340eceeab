/*
 * Groups a task's shape records and attachments, read from the ShapesExtendedInfo and Attachments
 * keys.
 */
package com.veltevex.messaging.data.entities

import com.google.gson.annotations.SerializedName

data class TaskRelatedObjects(
    @SerializedName("ShapesExtendedInfo")
    val shapes: List<ShapesExtendedInfo>,
    @SerializedName("Attachments")
    val attachments: List<Attachment>
)
