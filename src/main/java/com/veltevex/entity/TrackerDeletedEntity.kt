/*
 * Groups a deleted tracker's id, serial number and oldProjectId as read-only values.
 */
package com.veltevex.entity

data class TrackerDeletedEntity(
    val trackerId: Int,
    val trackerSerialNumber: String,
    val oldProjectId: Int
)
