/*
 * Keeps one SignalR hub connection to the server, logs in on it with a token, passes four kinds of
 * server events to registered listeners on the main thread, and sends user positions, storing a
 * position locally when sending fails. Control starts in establishConnection, goes through
 * startHubConnection, which builds the connection, registers handlers and starts it, and on
 * success goes to refreshToken and then sendToken, which invokes Enter. A closed connection
 * schedules a notification and a reconnect two seconds later. The three boolean flags are shared
 * by these callbacks and coroutines, and isHubStopped, set by stopHubConnection, holds back every
 * automatic restart.
 */
package com.veltevex.service

import android.content.ContentValues
import android.content.Context
import android.util.Log
import com.veltevex.GeofenceApplication
import com.veltevex.R
import com.veltevex.db.GeofenceDb
import com.veltevex.entity.MoveExclusionZoneEntity
import com.veltevex.entity.NotifyEntity
import com.veltevex.entity.PositionWithTimestamp
import com.veltevex.entity.TrackerDeletedEntity
import com.veltevex.entity.UpdateZoneEntity
import com.veltevex.firebase.PushNotificationService
import com.veltevex.messaging.MessagingApp
import com.veltevex.messaging.data.api.base.ServiceFactory
import com.veltevex.messaging.data.repository.SignalRRepository
import com.veltevex.server.ServerManager
import com.veltevex.utils.NetworkUtils
import com.google.gson.Gson
import com.microsoft.signalr.HubConnection
import com.microsoft.signalr.HubConnectionBuilder
import com.microsoft.signalr.HubConnectionState
import io.reactivex.rxjava3.schedulers.Schedulers
import java.lang.reflect.GenericArrayType
import java.lang.reflect.Type
import java.util.ArrayList
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SignalRHub {
    /**
     * Replaced on each start and set to null by stopHubConnection; sendSafe treats null like a
     * connection that is not connected.
     */
    private var hubConnection: HubConnection? = null
    /**
     * Set true when a start begins, and false only after a successful start or when a pending
     * retry finds the hub stopped.
     */
    private var isConnecting: Boolean = false
    /**
     * Set by the onClosed job before it reconnects; the next successful start then sends the
     * reestablished push, and the next start stops a still connected old connection first.
     */
    private var isReconnecting: Boolean = false
    /**
     * Set only by stopHubConnection and cleared by startHubConnection; onClosed,
     * retryHubConnection and sendToken check it so a stopped hub is not restarted.
     */
    private var isHubStopped: Boolean = false
    /**
     * Holds the delayed push-and-reconnect job from onClosed; a later close or a successful
     * reconnect cancels it, so at most one is pending.
     */
    private var connectionLostNotifyJob: Job? = null

    private val signalRRepository: SignalRRepository by lazy {
        SignalRRepository(ServiceFactory().buildSignalRService())
    }

    /**
     * Handlers walk this list on the main thread; a listener added twice is called twice, and
     * removeListener drops one occurrence.
     */
    val listeners: MutableList<SignalRHubListener> = ArrayList()

    /**
     * False when no connection exists.
     */
    val isConnected: Boolean get() = hubConnection?.connectionState == HubConnectionState.CONNECTED

    companion object {
        val instance: SignalRHub by lazy {
            SignalRHub()
        }

        private const val SIGNAL_R_PATH = "/SignalR/Mobile"

        /**
         * Enter and SendUserPosition are invoked on the server; the other four names are events
         * received from it.
         */
        private const val ENTER_EVENT = "Enter"
        private const val SEND_USER_POSITION_EVENT = "SendUserPosition"
        private const val UPDATE_ZONE_EVENT = "UpdateZone"
        private const val MOVE_ZONE_EVENT = "MoveZone"
        private const val NOTIFY_EVENT = "Notify"
        private const val TRACKER_DELETED_EVENT = "TrackerDelete"
    }

    /**
     * Every callback runs on the main thread, launched from the hub's handler thread.
     */
    interface SignalRHubListener {
        fun onUpdateZones(updateZoneEntities: List<UpdateZoneEntity>)
        fun onMoveZone(moveExclusionZoneEntity: MoveExclusionZoneEntity)
        fun onNotify(notifyEntity: NotifyEntity)
        fun onTrackerDeleted(trackerDeletedEntity: TrackerDeletedEntity)
    }

    @Synchronized
    fun establishConnection() {
        if (NetworkUtils.isOnline(GeofenceApplication.getContext())) {
            // isConnecting keeps two callers from building two connections while a start is still
            // pending; the lock makes its check and set one step.
            if (hubConnection?.connectionState != HubConnectionState.CONNECTED && !isConnecting) {
                logDebug("Establish Connection")
                startHubConnection(::refreshToken)
            }
        }
    }

    /**
     * Handlers belong to one connection instance, so this must run for each newly built connection
     * before start.
     */
    private fun addEventsListeners() {
        hubConnection?.apply {
            on(
                UPDATE_ZONE_EVENT,
                { entities: Array<UpdateZoneEntity> ->
                    logEvent(UPDATE_ZONE_EVENT, entities)
                    GlobalScope.launch(Dispatchers.Main) {
                        listeners.forEach { it.onUpdateZones(entities.toList()) }
                    }
                }, ArrayType(UpdateZoneEntity::class.java)
            )
            on(
                MOVE_ZONE_EVENT,
                { entity ->
                    logEvent(MOVE_ZONE_EVENT, entity)
                    GlobalScope.launch(Dispatchers.Main) {
                        listeners.forEach { it.onMoveZone(entity) }
                    }
                }, MoveExclusionZoneEntity::class.java
            )
            on(
                NOTIFY_EVENT,
                { entity ->
                    logEvent(NOTIFY_EVENT, entity)
                    GlobalScope.launch(Dispatchers.Main) {
                        listeners.forEach { it.onNotify(entity) }
                    }
                }, NotifyEntity::class.java
            )
            on(
                TRACKER_DELETED_EVENT,
                { entity ->
                    logEvent(TRACKER_DELETED_EVENT, entity)
                    GlobalScope.launch(Dispatchers.Main) {
                        listeners.forEach { it.onTrackerDeleted(entity) }
                    }
                }, TrackerDeletedEntity::class.java
            )
        }
    }

    /**
     * Builds and starts a fresh connection; doOnSuccess runs only after start completes, and a
     * failure loops through retryHubConnection until success or a stop.
     */
    private fun startHubConnection(doOnSuccess: () -> Unit) {
        isConnecting = true
        isHubStopped = false
        // The old connection is closed before a new one is built, on a reconnect (stopped first)
        // or a retried start, so its onClosed handler and event handlers do not outlive it.
        if (isReconnecting) {
            if (hubConnection?.connectionState == HubConnectionState.CONNECTED) {
                hubConnection?.stop()
            }
        }
        hubConnection?.close()

        // For example, "/SignalR/Mobile" becomes "SignalR/Mobile" before it is appended to the
        // server URL.
        hubConnection = HubConnectionBuilder
            .create(ServerManager.serverUrl() + SIGNAL_R_PATH.removePrefix("/"))
            .build()

        addEventsListeners()

        hubConnection?.apply {
            // Runs both when the connection drops and when stopHubConnection stops it;
            // isHubStopped tells the two apart.
            onClosed {
                logDebug("Hub Disconnected")
                connectionLostNotifyJob?.cancel()
                if (!isHubStopped) {
                    // For example, a drop at time t gives the connection-lost push at t+2s,
                    // followed by establishConnection with isReconnecting set.
                    connectionLostNotifyJob = GlobalScope.launch(Dispatchers.IO) {
                        delay(2 * 1_000L)
                        sendPush(
                            R.string.title_connection_lost,
                            R.string.text_exclusion_zones_conection_lost
                        )
                        isReconnecting = true
                        establishConnection()
                    }
                }
            }

            try {
                // start completes once, so exactly one of the two callbacks below runs.
                start().subscribe(
                    {
                        logDebug("Hub Connected")
                        if (isReconnecting) {
                            connectionLostNotifyJob?.cancel()
                            sendPush(
                                R.string.title_coonection_reestablished,
                                R.string.title_exclusion_zones_connection_reestablished
                            )
                            isReconnecting = false
                        }
                        isConnecting = false
                        doOnSuccess()
                    },
                    {
                        // A failed start is tried again after two seconds; isConnecting stays
                        // true, so establishConnection will not start a second attempt meanwhile.
                        retryHubConnection(doOnSuccess)
                        it.printStackTrace()
                    }
                )
            } catch (e: Exception) {
                // An exception thrown by start itself, not through the callback, is retried the
                // same way.
                retryHubConnection(doOnSuccess)
                e.printStackTrace()
            }
        }
    }

    // A failed start is tried again after two seconds, unless the hub was stopped meanwhile (logout).
    private fun retryHubConnection(doOnSuccess: () -> Unit) {
        GlobalScope.launch(Dispatchers.IO) {
            delay(2 * 1_000L)
            // When the hub was stopped, clearing isConnecting lets a later establishConnection
            // start again.
            if (isHubStopped) isConnecting = false else startHubConnection(doOnSuccess)
        }
    }

    /**
     * Both arguments are string resource ids, resolved through the application context.
     */
    private fun sendPush(title: Int, message: Int) {
        val context = GeofenceApplication.getContext()
        PushNotificationService.sendPush(
            context,
            context.getString(title),
            context.getString(message),
            PushNotificationService.CONNECTION_GROUP,
            false
        )
    }

    private fun refreshToken() {
        // The coroutine runs on GlobalScope's default dispatcher; a retry launches a new one, and
        // the current one ends.
        GlobalScope.launch {
            val context = GeofenceApplication.getContext()
            // A stored token is sent without asking the server; only when none is stored is a new
            // one requested.
            val storedToken = context
                .getSharedPreferences("AuthPref", Context.MODE_PRIVATE)
                .getString(MessagingApp.SIGNAL_R_TOKEN, null)
            if (storedToken != null) {
                sendToken(storedToken)
                return@launch
            }

            val result = signalRRepository.getToken()
            val data = result.data
            if (result.isSuccess && data != null) {
                sendToken(data)
            } else {
                // 401 and 5xx responses end the session and tell the user the connection is lost.
                // Any other failure retries the token request after two seconds.
                if (result.code == 401 || result.code >= 500) {
                    sendPush(
                        R.string.title_connection_lost,
                        R.string.text_exclusion_zones_conection_lost
                    )
                    stopHubConnection()
                } else {
                    delay(2 * 1_000L)
                    refreshToken()
                }
            }
        }
    }

    private suspend fun sendToken(token: String) {
        // A null connection, a failed invoke or a false reply all count as failure. The hub is
        // then rebuilt, and the stored token, which the server may have rejected, is dropped so
        // a fresh one is fetched once the new connection starts, unless it was stopped meanwhile
        // (logout).
        if (hubConnection?.let { sendSafe<Boolean>(it, ENTER_EVENT, token) } != true) {
            if (isHubStopped) return
            // stopHubConnection sets isHubStopped, and startHubConnection clears it again for the
            // rebuilt connection.
            stopHubConnection()
            MessagingApp.updateSignalRToken(null)
            startHubConnection(::refreshToken)
        }
    }

    /**
     * Returns at once; the send and any fallback storage run on an IO coroutine.
     */
    fun sendUserPosition(userPosition: PositionWithTimestamp) {
        logDebug("InsertPosition")
        GlobalScope.launch(Dispatchers.IO) {
            // A null result means not connected or a failed invoke; a successful invoke resumes
            // with a non-null value.
            if (sendSafe<Unit>(hubConnection, SEND_USER_POSITION_EVENT, userPosition) == null) {
                Log.e("SignalRHub", "Failed to send user position")
                // Each failed position gets a new random UUID, which becomes the stored row's
                // uuid.
                userPosition.mUUID = UUID.randomUUID().toString()
                val gson = Gson()
                val positionJson: String = gson.toJson(userPosition)
                val contentValues = ContentValues()
                contentValues.put("uuid", userPosition.mUUID)
                contentValues.put("entityType", "POSITION")
                contentValues.put("actualEntityJson", positionJson)
                // The row stores the position as JSON, tagged with entity type POSITION.
                GeofenceDb.getInstance().insert("FailedEntity", null, contentValues)
            }
        }
    }

    // Invokes the hub method and resumes with its result, or with null when not connected or on error.
    private suspend inline fun <reified T> sendSafe(
        connection: HubConnection?,
        method: String,
        data: Any?,
        crossinline onError: () -> Unit = {}
    ): T? {
        return suspendCoroutine { continuation ->
            if (connection?.connectionState == HubConnectionState.CONNECTED) {
                logEvent(method, data)
                // The result is decoded as T and the callbacks are moved to the IO scheduler
                // before the coroutine resumes.
                connection.invoke(T::class.java, method, data)
                    .observeOn(Schedulers.io())
                    .subscribe(
                        {
                            logDebug("sendSafe [$method] Succeed with ${it}")
                            continuation.resume(it)
                        },
                        {
                            logDebug("sendSafe [$method] Error")
                            it.printStackTrace()
                            continuation.resume(null)
                        }
                    )
            } else {
                logDebug("sendSafe [$method] Failed")
                // A connect is requested, but the call resumes with null at once without waiting
                // for it.
                establishConnection()
                continuation.resume(null)
            }
        }
    }

    fun addListener(listener: SignalRHubListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: SignalRHubListener) {
        listeners.remove(listener)
    }

    fun stopHubConnection() {
        // The flag is set before stop so that the onClosed handler fired by stop does not schedule
        // a reconnect.
        isHubStopped = true
        hubConnection?.stop()
        hubConnection?.close()
        hubConnection = null
    }

    class ArrayType(val type: Class<*>) : GenericArrayType {
        override fun getGenericComponentType(): Type {
            return type
        }
    }

    private fun logEvent(event: String, data: Any?) {
        // The payload is serialised with Gson only to build the log text.
        logDebug("New Message [$event] with ${Gson().toJson(data)}")
    }

    private fun logDebug(message: String) {
    }
}
