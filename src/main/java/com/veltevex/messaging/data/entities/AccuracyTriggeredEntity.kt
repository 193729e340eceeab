/*
 * Pairs the current and previous accuracy readings as one immutable value.
 */
package com.veltevex.messaging.data.entities

data class AccuracyTriggeredEntity(
    val currentAccuracy: Float,
    val previousAccuracy: Float
)
