/*
 * Holds three nullable chat flags; with no SerializedName, Gson would use the camelCase field
 * names.
 */
package com.veltevex.messaging.data.entities

data class DChatUpdate(
    val isRead: Boolean?,
    val isStarred:Boolean?,
    val isTrashed:Boolean?,
    )
