/*
 * Mirrors custom alerts from a remote service into the local database and looks them up by option.
 * Sync and callback lookup are launched in GlobalScope through launchSafe and return before the
 * work finishes. The suspend overload lets coroutine callers read the result directly.
 */
package com.veltevex.messaging.data.repository

import com.veltevex.messaging.data.api.CustomAlertService
import com.veltevex.messaging.data.api.base.launchSafe
import com.veltevex.messaging.data.db.CustomAlertDao
import com.veltevex.messaging.data.entities.CustomAlertEntity
import kotlinx.coroutines.GlobalScope

class CustomAlertsRepository(
    private val customAlertService: CustomAlertService,
    private val customAlertDao: CustomAlertDao
) {
    fun syncCustomAlerts() {
        GlobalScope.launchSafe({
            // The local table is replaced only when the service returns a non-empty list, so a
            // null or empty response keeps the existing alerts.
            val customAlerts = customAlertService.getCustomAlerts() ?: return@launchSafe
            if (customAlerts.isEmpty()) return@launchSafe
            customAlertDao.deleteCustomAlerts()
            customAlertDao.insertCustomAlerts(customAlerts)
        })
    }

    fun getCustomAlert(option: String, doOnComplete: (alert: CustomAlertEntity) -> Unit) {
        GlobalScope.launchSafe({
            // The callback is skipped when no alert matches the option.
            val entity = customAlertDao.getCustomAlert(option) ?: return@launchSafe
            doOnComplete(entity)
        })
    }

    suspend fun getCustomAlert(option: String): CustomAlertEntity? {
        return customAlertDao.getCustomAlert(option)
    }
}
