package com.veltevex.messaging.data.entities

/**
 * startFrom and length select a window of results; isStarred may be null.
 */
data class ChatSearch(
    val search: String,
    val startFrom: Int,
    val length: Int,
    val isStarred: Boolean?,
    val isTrashed: Boolean
)
