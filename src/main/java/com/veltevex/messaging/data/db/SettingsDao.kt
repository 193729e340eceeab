/*
 * Caches zone state notifications in Room, and callers replace, read or clear the whole set.
 */
package com.veltevex.messaging.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.veltevex.messaging.data.entities.ZoneStateNotification

@Dao
abstract class SettingsDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertZoneStateNotifications(zoneStateNotifications: List<ZoneStateNotification>)

    @Query("SELECT * FROM ZoneStateNotification")
    abstract suspend fun getZoneStateNotifications(): List<ZoneStateNotification>

    /**
     * Clears every row, so a following insert leaves only the new list stored.
     */
    @Query("DELETE FROM ZoneStateNotification")
    abstract suspend fun deleteZoneStateNotifications()
}
