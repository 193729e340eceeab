/*
 * Shared entry point for app-wide singletons: a context, secure and plain preferences, DAOs, and
 * repositories that pair a Retrofit service from ServiceFactory with a Room DAO. init must run
 * before anything reads applicationContext or secureSharedPrefs, or the lateinit access throws.
 * Each repository property builds a new repository and a new ServiceFactory on every read. Auth
 * tokens live in the private "AuthPref" preferences.
 */
package com.veltevex.messaging

import android.content.Context
import android.content.SharedPreferences

import com.veltevex.messaging.data.api.base.ServiceFactory
import com.veltevex.messaging.data.db.BluetoothDao
import com.veltevex.messaging.data.db.base.Database
import com.veltevex.messaging.data.repository.AccuracyRepository
import com.veltevex.messaging.data.repository.BluetoothTrackerRepository
import com.veltevex.messaging.data.repository.CustomAlertsRepository
import com.veltevex.messaging.data.repository.SettingsRepository
import com.veltevex.messaging.data.repository.ZoneSyncRepository

class MessagingApp {
    companion object {
        lateinit var applicationContext: Context
        lateinit var secureSharedPrefs: SharedPreferences

        /**
         * Lazy, so Database.database is resolved once, on first use of bluetoothDao.
         */
        private val database by lazy { Database.database }
        /**
         * Cached after the first read, unlike the DAOs the other repository getters fetch from
         * Database.database on every access.
         */
        val bluetoothDao: BluetoothDao by lazy { database.bluetoothDao() }
        /**
         * Needs applicationContext, so the first read must come after init.
         */
        val authPref: SharedPreferences by lazy {
            applicationContext.getSharedPreferences(
                "AuthPref",
                Context.MODE_PRIVATE
            )
        }

        fun init(context: Context, secureSharedPrefs: SharedPreferences) {
            applicationContext = context
            this.secureSharedPrefs = secureSharedPrefs
        }

        const val SIGNAL_R_TOKEN = "signal_r_token"

        /**
         * Falls back to an empty string when no "e-mail" entry exists, so the non-null assertion
         * does not throw for a missing key.
         */
        val userEmail: String get() {
            return secureSharedPrefs.getString("e-mail", "")!!
        }

        val bluetoothTrackerRepository: BluetoothTrackerRepository
            get() = BluetoothTrackerRepository(
                ServiceFactory().buildBluetoothTrackerService(),
                bluetoothDao
            )

        val customAlertsRepository: CustomAlertsRepository
            get() = CustomAlertsRepository(
                ServiceFactory().buildCustomAlertService(),
                Database.database.customAlertsDao()
            )

        val accuracyRepository: AccuracyRepository
            get() = AccuracyRepository(
                ServiceFactory().buildAccuracyNotificationService(),
                Database.database.accuracyIndicationDao()
            )

        val zonesSyncRepository: ZoneSyncRepository
            get() = ZoneSyncRepository(ServiceFactory().buildZoneSyncService())

        val settingsRepository: SettingsRepository
            get() = SettingsRepository(
                ServiceFactory().buildSettingsService(),
                Database.database.settingsDao()
            )

        fun retrieveTokenFromStorage(): String {
            // With no stored token, the "null" default yields the literal header value "Bearer
            // null" rather than an error.
            val token = authPref.getString("TOKEN", "null")!!
            return ("Bearer " + token)
        }

        fun updateSignalRToken(token: String?) {
            // apply persists asynchronously, and a null token clears the key.
            authPref.edit().putString(SIGNAL_R_TOKEN, token).apply()
        }
    }
}
