/*
 * Message record that holds a java.util.Date rather than a date string.
 */
package com.veltevex.messaging.data.entities

import java.util.Date

data class MessageGroup(
    val message: String,
    val username: String,
    val date: Date,
    val flagged: Boolean
)
