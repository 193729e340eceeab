/*
 * Plain id, name and url record with no SerializedName mapping.
 */
package com.veltevex.messaging.data.entities

data class MessageAttachment(
    val id: Int,
    val name: String,
    val url: String
)
