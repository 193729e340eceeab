/*
 * Shared chat properties where only isStarred is non-nullable, so implementers must always supply
 * it.
 */
package com.veltevex.messaging.data.entities

interface ChatBase {
    val id: Int?
    val subject: String?
    val isRead: Boolean?
    val isStarred: Boolean
    val isTrashed: Boolean?
}
