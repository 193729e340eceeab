/*
 * Stores accuracy indications, notification rules, per-project settings and delayed notifications
 * in Room, and looks most of them up by projectId. Rule, setting and delayed-notification inserts
 * overwrite any row whose key already exists. Indications use Room's default insert, which aborts
 * on a duplicate key.
 */
package com.veltevex.messaging.data.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.veltevex.messaging.data.entities.AccuracyDelayedNotificationEntity
import com.veltevex.messaging.data.entities.AccuracyIndicationEntity
import com.veltevex.messaging.data.entities.AccuracyNotificationRuleEntity
import com.veltevex.messaging.data.entities.AccuracyNotificationSettingsEntity

@Dao
abstract class AccuracyDao {

    /**
     * With the default conflict strategy, one duplicate key in the list makes the whole insert
     * fail.
     */
    @Insert
    abstract suspend fun insertAccuracyIndication(accuracyIndications: List<AccuracyIndicationEntity>)

    @Query("SELECT * FROM accuracyindications WHERE projectId = :projectId")
    abstract suspend fun getAccuracyIndication(projectId: Int): List<AccuracyIndicationEntity>

    /**
     * Room matches each given row by its primary key, and rows not in the table are skipped.
     */
    @Delete
    abstract suspend fun deleteAccuracyIndication(accuracyIndication: List<AccuracyIndicationEntity>)

    /**
     * Replacing on conflict lets a repeated rule list overwrite the stored rules instead of
     * failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertAccuracyNotificationRules(accuracyNotificationRules: List<AccuracyNotificationRuleEntity>)

    @Query("SELECT * FROM accuracynotificationrules WHERE projectId = :projectId")
    abstract suspend fun getAccuracyNotificationRules(projectId: Int): List<AccuracyNotificationRuleEntity>

    @Query("SELECT * FROM accuracynotificationrules WHERE id = :id")
    abstract suspend fun getAccuracyNotificationRule(id: Int): AccuracyNotificationRuleEntity

    @Delete
    abstract suspend fun deleteAccuracyNotificationRules(accuracyNotificationRules: List<AccuracyNotificationRuleEntity>)

    /**
     * Replacing keeps one row per key, so saving the setting again overwrites the earlier one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertAccuracyNotificationSetting(setting: AccuracyNotificationSettingsEntity)

    @Query("SELECT * FROM accuracynotificationsettings WHERE projectId = :projectId")
    abstract suspend fun getAccuracyNotificationSetting(projectId: Int): AccuracyNotificationSettingsEntity

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertAccuracyDelayedNotification(notification: AccuracyDelayedNotificationEntity)

    /**
     * The argument is compared with accuracyNotificationRuleId, so this returns the delayed
     * notifications of one rule, not of a project.
     */
    @Query("SELECT * FROM accuracydelayednotifications WHERE accuracyNotificationRuleId = :projectId")
    abstract suspend fun getAccuracyDelayedNotifications(projectId: Int): List<AccuracyDelayedNotificationEntity>

    @Delete
    abstract suspend fun deleteAccuracyDelayedNotification(accuracyDelayedNotificationEntity: AccuracyDelayedNotificationEntity)
}
