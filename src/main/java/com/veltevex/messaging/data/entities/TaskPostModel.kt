/*
 * Wraps a single text value, which Gson writes under the JSON key "Text".
 */
package com.veltevex.messaging.data.entities

import com.google.gson.annotations.SerializedName

data class TaskPostModel(
    @SerializedName("Text")
    val text: String
)
