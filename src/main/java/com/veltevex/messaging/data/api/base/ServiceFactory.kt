package com.veltevex.messaging.data.api.base

import android.util.Log
import com.google.gson.Gson
import com.veltevex.messaging.MessagingApp
import com.veltevex.messaging.data.api.AccuracyNotificationService
import com.veltevex.messaging.data.api.BluetoothTrackerService
import com.veltevex.messaging.data.api.ChatService
import com.veltevex.messaging.data.api.CustomAlertService
import com.veltevex.messaging.data.api.SettingsService
import com.veltevex.messaging.data.api.SignalRService
import com.veltevex.messaging.data.api.TasksService
import com.veltevex.messaging.data.api.ZonesSyncService
import com.veltevex.server.ServerManager
import java.io.IOException
import java.lang.reflect.Type
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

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

/**
 * Builds the Retrofit clients of the messaging API. The base URL is read from ServerManager when
 * the factory is created; the Authorization header is read from MessagingApp on every request, so
 * a token stored after the service was built is still sent.
 */
class ServiceFactory {

    private val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl(ServerManager.serverUrl())
        .client(httpClient)
        // Must come before Gson, which accepts every type and would reject a token sent as plain
        // text.
        .addConverterFactory(StringConverterFactory)
        .addConverterFactory(GsonConverterFactory.create(gson))
        .build()

    fun buildChatService(): ChatService = retrofit.create(ChatService::class.java)

    fun buildTasksService(): TasksService = retrofit.create(TasksService::class.java)

    fun buildBluetoothTrackerService(): BluetoothTrackerService =
        retrofit.create(BluetoothTrackerService::class.java)

    fun buildCustomAlertService(): CustomAlertService = retrofit.create(CustomAlertService::class.java)

    fun buildAccuracyNotificationService(): AccuracyNotificationService =
        retrofit.create(AccuracyNotificationService::class.java)

    fun buildZoneSyncService(): ZonesSyncService = retrofit.create(ZonesSyncService::class.java)

    fun buildSettingsService(): SettingsService = retrofit.create(SettingsService::class.java)

    fun buildSignalRService(): SignalRService = retrofit.create(SignalRService::class.java)

    private companion object {
        val gson: Gson = Gson()

        /**
         * One client for every factory, so connections are pooled across the services.
         * retrieveTokenFromStorage already returns "Bearer <token>".
         */
        val httpClient: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .addInterceptor { chain ->
                    chain.proceed(
                        chain.request().newBuilder()
                            .header("Authorization", MessagingApp.retrieveTokenFromStorage())
                            .build()
                    )
                }
                .build()
        }
    }

    /**
     * Reads a String result as the body text. A body that is a JSON string literal is unquoted, so
     * the SignalR token arrives bare whichever way the server writes it.
     */
    private object StringConverterFactory : Converter.Factory() {
        override fun responseBodyConverter(
            type: Type,
            annotations: Array<out Annotation>,
            retrofit: Retrofit
        ): Converter<ResponseBody, *>? {
            if (type != String::class.java) return null
            return Converter<ResponseBody, String> { body ->
                val text = body.string()
                val trimmed = text.trim()
                if (trimmed.length >= 2 && trimmed.startsWith("\"") && trimmed.endsWith("\"")) {
                    gson.fromJson(trimmed, String::class.java)
                } else {
                    text
                }
            }
        }
    }
}
