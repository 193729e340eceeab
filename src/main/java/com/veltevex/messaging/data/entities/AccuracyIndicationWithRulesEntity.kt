package com.veltevex.messaging.data.entities

import androidx.room.Embedded
import androidx.room.Relation

/**
 * Settings row with all rules whose projectId equals its project_id column; an empty list when
 * none match.
 */
data class AccuracyIndicationWithRulesEntity(

    @Embedded val accuracyNotificationSettingsEntity: AccuracyNotificationSettingsEntity?,

    @Relation(
        parentColumn = "project_id",
        entityColumn = "projectId"
    )
    val accuracyNotificationRules: List<AccuracyNotificationRuleEntity>?
)
