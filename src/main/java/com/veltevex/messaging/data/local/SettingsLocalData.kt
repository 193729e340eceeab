package com.veltevex.messaging.data.local

import android.content.Context
import android.content.SharedPreferences
import com.veltevex.messaging.MessagingApp
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

// Last paired device
const val LAST_PAIRED_DEVICE = "paired_device"
/**
 * Keys into local settings storage; changing a value loses data saved under the old key.
 */
const val REMEMBER_LAST_DEVICE = "remember_last_device"

// Great Britain
const val IS_GREAT_BRITAIN = "is_great_britain"
const val COORDINATES_DATUM = "datum"

// Biometric auth
const val IS_BIOMETRIC = "is_biometric"
/**
 * Separate from IS_BIOMETRIC so enabling and having completed setup are tracked apart.
 */
const val IS_BIOMETRIC_CONFIGURED = "is_biometric_configured"

// Last Alerts
const val LAST_ALERTS = "last_alerts"

//MyDevices
const val MY_DEVICES = "my_devices"

/**
 * The app's local settings, kept in the private "settings" preferences file of
 * MessagingApp.applicationContext, so MessagingApp.init must have run first.
 */
object SettingsLocalData {

    private const val PREFERENCES_NAME = "settings"

    /**
     * Signals a change written through edit(). The latest signal is replayed, starting with one
     * at creation, so a new collector reads the current values at once.
     */
    private val syncFlow = MutableSharedFlow<Unit>(
        replay = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    ).apply { tryEmit(Unit) }

    val syncSharedFlow: SharedFlow<Unit> = syncFlow.asSharedFlow()

    /**
     * The same preferences as getInstance(). The JVM getter is renamed so it does not clash with
     * getInstance(), which Java callers use.
     */
    @get:JvmName("instance")
    val instance: SharedPreferences
        get() = MessagingApp.applicationContext.getSharedPreferences(
            PREFERENCES_NAME,
            Context.MODE_PRIVATE
        )

    @JvmStatic
    fun getInstance(): SharedPreferences = instance

    /**
     * Returns a writer that stores a String, Boolean, Int or Set<String> under key and then
     * signals syncSharedFlow. Any other value type throws IllegalArgumentException.
     */
    @JvmStatic
    fun edit(): (String, Any) -> Unit = { key, value ->
        val editor = instance.edit()
        when (value) {
            is String -> editor.putString(key, value)
            is Boolean -> editor.putBoolean(key, value)
            is Int -> editor.putInt(key, value)
            is Set<*> -> editor.putStringSet(key, value.filterIsInstance<String>().toSet())
            else -> throw IllegalArgumentException("Unsupported settings value for $key: $value")
        }
        editor.apply()
        syncFlow.tryEmit(Unit)
    }
}
