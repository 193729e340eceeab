package com.veltevex.messaging.data.entities

import androidx.room.Embedded
import androidx.room.Relation

/**
 * Settings row with all rules whose projectId equals its own projectId column; an empty list when
 * none match.
 */
data class AccuracyIndicationWithRulesEntity(

    @Embedded val accuracyNotificationSettingsEntity: AccuracyNotificationSettingsEntity?,

    @Relation(
        parentColumn = "projectId",
        entityColumn = "projectId"
    )
    val accuracyNotificationRules: List<AccuracyNotificationRuleEntity>?
)
