/*
 * Room row for the accuracy_delayed_notification table, holding a rule's old and new accuracy, its
 * message and a timestamp; Room assigns the id.
 */
package com.veltevex.messaging.data.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "accuracy_delayed_notification")
data class AccuracyDelayedNotificationEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long,
    val projectId: Int,
    val ruleId: Int,
    val currentAccuracy: Float,
    val previousAccuracy: Float,
    val message: String,
    val timestampInMillis: Long
)
