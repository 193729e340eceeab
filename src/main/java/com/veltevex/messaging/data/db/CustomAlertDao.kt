package com.veltevex.messaging.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.veltevex.messaging.data.entities.CustomAlertEntity

@Dao
abstract class CustomAlertDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertCustomAlerts(customAlerts: List<CustomAlertEntity>)

    @Query("SELECT * FROM CustomAlertEntity WHERE option = :option")
    abstract suspend fun getCustomAlert(option: String): CustomAlertEntity

    /**
     * This clears the whole table, so later lookups by option find only alerts inserted afterwards.
     */
    @Query("DELETE FROM CustomAlertEntity")
    abstract suspend fun deleteCustomAlerts()
}
