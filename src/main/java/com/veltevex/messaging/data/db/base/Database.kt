package com.veltevex.messaging.data.db.base

import androidx.room.AutoMigration
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.AutoMigrationSpec
import androidx.sqlite.db.SupportSQLiteDatabase

import com.veltevex.messaging.MessagingApp
import com.veltevex.messaging.data.db.AccuracyDao
import com.veltevex.messaging.data.db.BluetoothDao
import com.veltevex.messaging.data.db.CustomAlertDao
import com.veltevex.messaging.data.db.SettingsDao
import com.veltevex.messaging.data.entities.AccuracyDelayedNotificationEntity
import com.veltevex.messaging.data.entities.AccuracyIndicationEntity
import com.veltevex.messaging.data.entities.AccuracyNotificationRuleEntity
import com.veltevex.messaging.data.entities.AccuracyNotificationSettingsEntity
import com.veltevex.messaging.data.entities.CustomAlertEntity
import com.veltevex.messaging.data.entities.DecodedDeviceEntity
import com.veltevex.messaging.data.entities.UserDeviceEntity
import com.veltevex.messaging.data.entities.ZoneStateNotification
import com.veltevex.messaging.data.local.SettingsLocalData

//database version
private const val version: Int = 9

/**
 * Version 9 with the 8-to-9 auto-migration; any schema change needs a new version and migration or
 * Room fails on open.
 */
@androidx.room.Database(
    entities = [CustomAlertEntity::class, DecodedDeviceEntity::class, UserDeviceEntity::class,
        AccuracyIndicationEntity::class,
        AccuracyNotificationSettingsEntity::class,
        AccuracyNotificationRuleEntity::class,
        AccuracyDelayedNotificationEntity::class,
        ZoneStateNotification::class],
    version = version, exportSchema = true,
    autoMigrations = [
        AutoMigration(from = 8, to = 9, spec = Database.DeleteDecodedDeviceTable::class)
    ]
)
/**
 * Room generates the implementation; the DAO accessors below are filled in by Room.
 */
abstract class Database : RoomDatabase() {
    abstract fun customAlertsDao(): CustomAlertDao
    abstract fun bluetoothDao(): BluetoothDao
    abstract fun accuracyIndicationDao(): AccuracyDao
    abstract fun settingsDao(): SettingsDao

    /**
     * One shared instance for the whole process, built lazily on first access.
     */
    companion object {
        @Volatile
        private var INSTANCE: Database? = null
        val database: Database
            get() {
                // Checked again inside the lock only implicitly: two threads passing this test may
                // both build an instance, the later one replacing the earlier.
                if (INSTANCE == null) {
                    synchronized(this) {
                        // A downgrade wipes and recreates the database instead of failing;
                        // upgrades rely on declared migrations.
                        INSTANCE = Room.databaseBuilder(
                            MessagingApp.applicationContext,
                            Database::class.java, "messaging_database"
                        ).fallbackToDestructiveMigrationOnDowngrade().build()
                    }
                }
                return INSTANCE!!
            }
    }

    class DeleteTypeAutoMigration : AutoMigrationSpec

    /**
     * Runs once after Room applies the 8-to-9 schema change.
     */
    class DeleteDecodedDeviceTable : AutoMigrationSpec {
        override fun onPostMigrate(db: SupportSQLiteDatabase) {
            // Clears the stored paired device by writing an empty value under "paired_device".
            super.onPostMigrate(db)
            // The stored paired device no longer matches the migrated schema, so clear it
            SettingsLocalData.edit()("paired_device", "")
        }
    }
}
