/*
 * Reads zone state notifications from the local database and refreshes that store from the remote
 * settings service. Both methods launch fire-and-forget coroutines on the IO dispatcher, so
 * callers cannot wait for or order them.
 */
package com.veltevex.messaging.data.repository

import com.veltevex.messaging.data.api.SettingsService
import com.veltevex.messaging.data.db.SettingsDao
import com.veltevex.messaging.data.entities.ZoneStateNotification
import com.veltevex.messaging.data.repository.base.BaseRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class SettingsRepository(
    private val settingsService: SettingsService,
    private val settingsDao: SettingsDao
) : BaseRepository() {

    fun getZoneStateNotifications(onComplete: ( List<ZoneStateNotification>) -> Unit = { }) {
        GlobalScope.launch(Dispatchers.IO) {
            // The callback runs on an IO thread and is skipped entirely when the DAO returns null.
            settingsDao.getZoneStateNotifications()?.let { onComplete(it) }
        }
    }

    fun syncZoneStateNotifications() {
        GlobalScope.launch(Dispatchers.IO) {
            safeCall(
                block = {
                    settingsService.getZoneStateNotifications()
                },
                onSuccess = { resource ->
                    // Replace the locally stored notifications with the fetched list
                    resource.data?.let {
                        // A null data payload leaves the stored list untouched.
                        settingsDao.deleteZoneStateNotifications()
                        settingsDao.insertZoneStateNotifications(it)
                    }
                }
            )
        }
    }
}
