package com.veltevex.messaging.data.api.base

import android.util.Log
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import retrofit2.HttpException

const val CUSTOM_ALERT_URL = "api/CustomAlert/"
const val ACCURACY_NOTIFICATION_URL = "api/AccuracyNotification/"
const val TRACKER_URL = "api/BluetoothTracker/"
/**
 * The leading slash makes Retrofit resolve this path from the host root, so any path in the base
 * URL is dropped.
 */
const val SIGNAL_R_URL = "/api/Account/signalr"

// Runs block on the IO dispatcher, logs network errors and hands the result (null on failure) to onNext.
inline fun <T> GlobalScope.launchSafe(crossinline block: suspend () -> T, crossinline onNext: suspend (t: T?) -> Unit = {}) {
    launch(Dispatchers.IO) {
        var response: T? = null
        // Only IOException and HttpException are caught; any other exception escapes the coroutine
        // and onNext is never called.
        try {
            response = block()
        } catch (e: IOException) {
            Log.e(e.toString(), e.message, e)
        } catch (e: HttpException) {
            Log.e(e.toString(), e.message, e)
        }
        onNext(response)
    }
}
