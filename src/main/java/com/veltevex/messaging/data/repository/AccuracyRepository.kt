/*
 * Fetches accuracy notification rules and settings for a project from the remote service and
 * caches them through the DAO, falling back to the cache when the service yields null. Each method
 * launches on GlobalScope through launchSafe with two blocks: the first calls the service and
 * writes to the DAO, and its result is handed to the second, which chooses between that result and
 * cached data. getAccuracyIndicationWithRules chains into getAccuracyNotificationSettings, so its
 * listener fires only after both rules and settings are resolved. sendAccuracyNotification stores
 * failed sends as delayed notifications and, after a successful send, retries the queue for the
 * same project.
 */
package com.veltevex.messaging.data.repository

import com.veltevex.messaging.data.api.AccuracyNotificationService
import com.veltevex.messaging.data.api.base.launchSafe
import com.veltevex.messaging.data.db.AccuracyDao
import com.veltevex.messaging.data.entities.AccuracyDelayedNotificationEntity
import com.veltevex.messaging.data.entities.AccuracyIndicationWithRulesEntity
import com.veltevex.messaging.data.entities.AccuracyNotificationRuleEntity
import com.veltevex.messaging.data.entities.AccuracyNotificationSettingsEntity
import com.veltevex.messaging.data.entities.AccuracyTriggeredEntity
import kotlinx.coroutines.GlobalScope
import retrofit2.Response
import java.net.HttpURLConnection

/**
 * Keeps no state of its own: all persistence goes through accuracyDao, and results reach callers
 * only through listeners, never through return values.
 */
class AccuracyRepository constructor(
    private val accuracyNotificationService: AccuracyNotificationService,
    private val accuracyDao: AccuracyDao
) {

    fun getAccuracyIndicationWithRules(projectId: Int, onSuccessListener: (AccuracyIndicationWithRulesEntity) -> Unit) {
        GlobalScope.launchSafe<List<AccuracyNotificationRuleEntity>?>(
            {
                // A non-null list replaces the project's cached rules wholesale, so rules dropped
                // on the server do not linger. A null result leaves the cache untouched for the
                // fallback read below.
                accuracyNotificationService.getAccuracyNotificationRules(projectId)?.let { rules ->
                    val existingRules = accuracyDao.getAccuracyNotificationRules(projectId)
                    accuracyDao.deleteAccuracyNotificationRules(existingRules)
                    // Each rule is stamped with projectId before insert so that the later
                    // getAccuracyNotificationRules(projectId) lookup finds it.
                    rules.forEach { rule ->
                        rule.projectId = projectId
                    }
                    accuracyDao.insertAccuracyNotificationRules(rules)
                    rules
                }
            },
            { fetchedRules ->
                // Fall back to the cached rules when the request gave nothing
                val accuracyIndicationRules = fetchedRules
                    ?: accuracyDao.getAccuracyNotificationRules(projectId)
                // Settings are resolved in a separate launch, and the listener receives the
                // combined entity only from inside that callback.
                getAccuracyNotificationSettings(
                    projectId
                ) {
                    onSuccessListener.invoke(
                        AccuracyIndicationWithRulesEntity(it, accuracyIndicationRules)
                    )
                }
            }
        )
    }

    fun getAccuracyNotificationSettings(projectId: Int, onSuccessListener: (AccuracyNotificationSettingsEntity?) -> Unit) {
        GlobalScope.launchSafe<AccuracyNotificationSettingsEntity?>(
            {
                // projectId is stamped before the insert so that the cached row matches the
                // fallback lookup by projectId.
                accuracyNotificationService.getAccuracyNotificationSettings(projectId)?.let { settings ->
                    settings.projectId = projectId
                    accuracyDao.insertAccuracyNotificationSetting(settings)
                    settings
                }
            },
            { fetchedSettings ->
                val accuracyNotificationSettings = fetchedSettings
                    ?: accuracyDao.getAccuracyNotificationSetting(projectId)
                // The listener receives null when neither the service nor the cache has settings
                // for the project.
                onSuccessListener.invoke(accuracyNotificationSettings)
            }
        )
    }

    fun sendAccuracyNotification(
        id: Int,
        accuracyTriggeredEntity: AccuracyTriggeredEntity,
        accuracyDelayedNotificationEntity: AccuracyDelayedNotificationEntity
    ) {
        GlobalScope.launchSafe<Response<Unit>?>(
            {
                accuracyNotificationService.sendAccuracyNotification(id, accuracyTriggeredEntity)
            },
            { response ->
                when {
                    // A null response is handled like a failed send, and the entity is queued for
                    // a later retry.
                    response == null -> accuracyDao.insertAccuracyDelayedNotification(accuracyDelayedNotificationEntity)
                    !response.isSuccessful -> {
                        // Unauthorized requests are not queued for a later retry
                        if (response.code() != HttpURLConnection.HTTP_UNAUTHORIZED) {
                            accuracyDao.insertAccuracyDelayedNotification(accuracyDelayedNotificationEntity)
                        }
                    }
                    else -> {
                        // Resend queued notifications and drop those that went through
                        accuracyDao.getAccuracyDelayedNotifications(accuracyDelayedNotificationEntity.projectId)?.let { delayedNotifications ->
                            delayedNotifications.forEach { delayedNotification ->
                                val accuracyTriggeredEntity = AccuracyTriggeredEntity(delayedNotification.currentAccuracy, delayedNotification.previousAccuracy)
                                // Only queued entries with the same projectId as the current
                                // entity are resent, each under its own ruleId. Entries whose
                                // resend fails stay queued until the next successful send.
                                accuracyNotificationService.sendAccuracyNotification(delayedNotification.ruleId, accuracyTriggeredEntity).apply {
                                    if (isSuccessful) {
                                        accuracyDao.deleteAccuracyDelayedNotification(delayedNotification)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        )
    }

}
