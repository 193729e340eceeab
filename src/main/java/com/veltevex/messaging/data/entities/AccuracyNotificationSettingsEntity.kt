/*
 * A serializable data class holding a project id and three float alert settings.
 */
package com.veltevex.messaging.data.entities

import java.io.Serializable

data class AccuracyNotificationSettingsEntity(var projectId: Int, val accuracyAlertValue: Float, val redFrom: Float, val greenTo: Float):
    Serializable
