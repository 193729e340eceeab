package com.veltevex.messaging.data.entities

/**
 * startFrom and length select a window of results; isStarted may be null.
 */
data class ChatSearch(
    val search: String,
    val startFrom: Int,
    val length: Int,
    val isStarted: Boolean?,
    val isTrashed: Boolean
)
