/*
 * Defines the app's Room database over eight entity tables and hands out one shared instance
 * through the companion's database property, built on first access with the application context.
 * Callers get DAOs from that instance. Upgrades from any version 1 to 8 run the declared
 * auto-migrations in order. A downgrade drops and recreates the tables instead. The 7-to-8 step
 * also resets a stored setting after the schema change.
 */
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
 * Version 9 with an auto-migration for each step from version 1; any schema change needs a new
 * version and migration or Room fails on open.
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
        AutoMigration(from = 1, to = 2),
        AutoMigration(from = 2, to = 3),
        AutoMigration(from = 3, to = 4),
        AutoMigration(from = 4, to = 5, spec = Database.DeleteTypeAutoMigration::class),
        AutoMigration(from = 5, to = 6),
        AutoMigration(from = 6, to = 7),
        AutoMigration(from = 7, to = 8, spec = Database.DeleteDecodedDeviceTable::class),
        AutoMigration(from = 8, to = 9)
    ]
)
abstract class Database : RoomDatabase() {
    /**
     * Room generates the implementations of these abstract DAO getters, so each call on the shared
     * instance returns a working DAO.
     */
    abstract fun customAlertsDao(): CustomAlertDao
    abstract fun bluetoothDao(): BluetoothDao
    abstract fun accuracyIndicationDao(): AccuracyDao
    abstract fun settingsDao(): SettingsDao

    companion object {
        /**
         * Volatile, so a reference set under the lock is seen by threads that read it without
         * taking the lock.
         */
        @Volatile
        private var INSTANCE: Database? = null
        val database: Database
            get() {
                // Checked again inside the lock, so two threads passing this test build one
                // instance.
                if (INSTANCE == null) {
                    // Locks on the companion object, so only one thread at a time can run the
                    // builder.
                    synchronized(this) {
                        // Opens or creates the file named messaging_database; every later access
                        // returns this same object.
                        if (INSTANCE == null) INSTANCE = Room.databaseBuilder(
                            MessagingApp.applicationContext,
                            Database::class.java, "messaging_database"
                        ).fallbackToDestructiveMigrationOnDowngrade().build()
                    }
                }
                // Cannot be null here, because either the outer check found an instance or the
                // locked block just assigned one.
                return INSTANCE!!
            }
    }

    class DeleteTypeAutoMigration : AutoMigrationSpec

    /**
     * Runs once after Room applies the 7-to-8 schema change.
     */
    class DeleteDecodedDeviceTable : AutoMigrationSpec {
        /**
         * Room calls this after the 7-to-8 changes are applied; it writes nothing to db and only
         * changes the settings store.
         */
        override fun onPostMigrate(db: SupportSQLiteDatabase) {
            super.onPostMigrate(db)
            // The stored paired device no longer matches the migrated schema, so clear it
            SettingsLocalData.edit()("paired_device", "")
        }
    }
}
