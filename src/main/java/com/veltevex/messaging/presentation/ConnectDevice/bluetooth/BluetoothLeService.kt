/*
 * A bound Android service that keeps one GATT controller per Bluetooth address, connects to the
 * bonded trackers the repository recognizes, and turns each controller's updates into app-wide
 * broadcasts. Controllers report back through onGattUpdated. It updates the shared companion state
 * (connection state, decoded name, battery level), stores or erases the last paired address in the
 * repository, and then broadcasts. Most public calls start a GlobalScope coroutine on the IO
 * dispatcher and return before the Bluetooth work finishes. Calls that need the adapter do nothing
 * until initialize has set it. Adapter state changes and hub tracker deletions drive reconnects
 * and disconnects.
 */
package com.veltevex.messaging.presentation.ConnectDevice.bluetooth

import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanCallback
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ServiceLifecycleDispatcher
import com.veltevex.entity.MoveExclusionZoneEntity
import com.veltevex.entity.NotifyEntity
import com.veltevex.entity.TrackerDeletedEntity
import com.veltevex.entity.UpdateZoneEntity
import com.veltevex.messaging.MessagingApp
import com.veltevex.messaging.R
import com.veltevex.messaging.data.entities.CustomAlertEntity
import com.veltevex.messaging.data.repository.BluetoothTrackerRepository
import com.veltevex.messaging.presentation.enitites.BluetoothDeviceWithStatus
import com.veltevex.messaging.presentation.enitites.GattBluetoothDevice
import com.veltevex.service.SignalRHub
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

class BluetoothLeService() : Service(), LifecycleOwner, SignalRHub.SignalRHubListener {

    /**
     * Returned from onBind so a client in the same process can call the service instance directly.
     */
    inner class LocalBinder : Binder() {
        val service: BluetoothLeService
            get() = this@BluetoothLeService
    }

    /**
     * Each onServicePreSuper* call must come before the matching super call so lifecycle observers
     * see events in service order.
     */
    private val dispatcher = ServiceLifecycleDispatcher(this)

    override val lifecycle: Lifecycle get() = dispatcher.lifecycle

    private val alertDispatcher: CoroutineDispatcher = Dispatchers.IO

    /**
     * Taken from the application object when the service is constructed, so the service shares the
     * app-wide repository.
     */
    private val bluetoothTrackerRepository = MessagingApp.bluetoothTrackerRepository

    private val binder = LocalBinder()
    private var bluetoothAdapter: BluetoothAdapter? = null
    // Filled and walked from several IO coroutines, which take its lock to add to it
    private val bluetoothGattControllers = mutableMapOf<String, BluetoothGattController>()
    /**
     * Keeps the callback passed to startScanning so stopScanning can stop that same scan.
     */
    var leScanCallback: ScanCallback? = null
    /**
     * The most recently launched alert; the next alert joins it to keep alerts in order.
     */
    private var alertTrackerJob: Job? = null

    /**
     * Returns false on hardware without a Bluetooth adapter, and the adapter stays null.
     */
    fun initialize(): Boolean {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

        return bluetoothAdapter != null
    }

    /**
     * Reads false both when the adapter is off and when initialize found no adapter.
     */
    val isEnabled get() = bluetoothAdapter?.isEnabled ?: false

    override fun onCreate() {
        dispatcher.onServicePreSuperOnCreate()
        super.onCreate()

        val bluetoothIntentFilter = IntentFilter().apply {
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        }
        // Unregistered in onDestroy; adapter on/off changes go to bluetoothStateReceiver for the
        // whole life of the service.
        registerReceiver(bluetoothStateReceiver, bluetoothIntentFilter)
        // The hub's tracker removals reach the trackers through this service
        SignalRHub.instance.addListener(this)
    }

    override fun onTrackerDeleted(trackerDeletedEntity: TrackerDeletedEntity) {
        onTrackerDeletedFromProject(trackerDeletedEntity.trackerSerialNumber)
    }

    /**
     * These hub events are not handled by this service.
     */
    override fun onUpdateZones(updateZoneEntities: List<UpdateZoneEntity>) {}
    override fun onMoveZone(moveExclusionZoneEntity: MoveExclusionZoneEntity) {}
    override fun onNotify(notifyEntity: NotifyEntity) {}
    override fun onStart(intent: Intent?, startId: Int) {
        dispatcher.onServicePreSuperOnStart()
        super.onStart(intent, startId)
    }

    override fun onBind(intent: Intent): IBinder {
        dispatcher.onServicePreSuperOnBind()
        return binder
    }

    /**
     * If the address differs from the stored last paired address, the last paired device's
     * controller is refreshed before the new device is connected; with no stored address, no
     * controller matches and this step is skipped.
     */
    fun connect(address: String) {
        GlobalScope.launch(Dispatchers.IO) {
            if (address != lastPairedAddress) {
                lastPairedDeviceController?.refreshConnection(true)
            }

            // Controllers are created once per address, under the map's lock, and reused, so
            // repeated connect calls do not stack GATT clients for the same device.
            synchronized(bluetoothGattControllers) {
                if (!bluetoothGattControllers.containsKey(address)) {
                    bluetoothAdapter?.let {
                        val device = it.getRemoteDevice(address)
                        bluetoothGattControllers[address] = BluetoothGattController(
                            this@BluetoothLeService,
                            BluetoothDeviceWithStatus(device, BluetoothDeviceWithStatus.Status.NONE),
                            bluetoothTrackerRepository,
                            ::onGattUpdated
                        )
                    }
                }
            }

            // Called outside the lock; if no adapter existed, no controller was created and
            // nothing happens.
            bluetoothGattControllers[address]?.connect()
        }
    }

    /**
     * Decodes all tracked bonded devices in one repository call and pairs the results with the
     * devices by index, so the repository must return them in the same order. Available trackers
     * get a controller if missing. Unavailable ones are handled as removed from the project, and
     * the dialog is shown only when this is not a project change and that tracker is currently
     * CONNECTED.
     */
    @JvmOverloads
    fun establishConnectionWithDevices(isProjectChanged: Boolean = false) {
        GlobalScope.launch(Dispatchers.IO) {
            val devices = getMyDevices() ?: return@launch
            val decodedDevices = bluetoothTrackerRepository.getDecodedDevices(
                devices.map { it.device.name },
                devices.map { it.device.address }
            )

            devices.forEachIndexed { index, device ->
                val trackerInProject = decodedDevices.getOrNull(index)

                if (trackerInProject != null) {
                    if (trackerInProject.isAvailable) {
                        synchronized(bluetoothGattControllers) {
                            var controller = bluetoothGattControllers[trackerInProject.address]
                            // True when no controller exists yet for this address, so a new one is
                            // built around the device from getMyDevices.
                            if (controller?.bluetoothDevice == null) {
                                bluetoothGattControllers[trackerInProject.address] = BluetoothGattController(
                                    this@BluetoothLeService,
                                    device,
                                    bluetoothTrackerRepository,
                                    ::onGattUpdated
                                )
                            }

                            // This loop sits inside the per-device loop, so it runs once for each
                            // available tracker, and each pass covers every controller that is not
                            // CONNECTED.
                            bluetoothGattControllers.values.forEach {
                                if (it.bluetoothDevice.status != BluetoothDeviceWithStatus.Status.CONNECTED) {
                                    it.establishConnection()
                                }
                            }
                        }
                    } else {
                        onTrackerDeletedFromProject(
                            trackerInProject.serial,
                            !isProjectChanged && bluetoothGattControllers[trackerInProject.address]
                                ?.bluetoothDevice?.status == BluetoothDeviceWithStatus.Status.CONNECTED
                        )
                    }
                }
            }

        }
    }

    /**
     * Passed as a callback into every controller. Without Bluetooth permission the update is
     * dropped and nothing is broadcast.
     */
    internal fun onGattUpdated(gattBluetoothDevice: GattBluetoothDevice) {
        if (!appHasBluetoothPermission()) {
            return
        }

        GlobalScope.launch(Dispatchers.IO) {
            val address = gattBluetoothDevice.device.device.address

            // The device still carries its raw Bluetooth name, so look up its decoded name
            if (gattBluetoothDevice.device.decodedName == gattBluetoothDevice.device.device.name) {
                // If the repository has no match, the decoded name keeps its current value.
                gattBluetoothDevice.device.decodedName = bluetoothTrackerRepository.getDecodedDevices(
                    listOf(gattBluetoothDevice.device.device.name),
                    listOf(gattBluetoothDevice.device.device.address)
                ).firstOrNull()?.name ?: gattBluetoothDevice.device.decodedName
            }

            when (gattBluetoothDevice.action) {
                ACTION_DATA_AVAILABLE -> {
                    // Controllers must set batteryLevel on DATA_AVAILABLE updates; the non-null
                    // assertion throws inside this coroutine otherwise.
                    batteryLevel = gattBluetoothDevice.batteryLevel!!
                    Log.e("BluetoothLeService", "batteryLevel = $batteryLevel")
                }
                ACTION_GATT_CONNECTED -> {
                    // The connected address becomes the last paired address, which later alerts
                    // and disconnects target.
                    addMyDevice(address)
                    connectionState = STATE_CONNECTED
                    decodedConnectedDevice = gattBluetoothDevice.device.decodedName
                }
                ACTION_GATT_DISCONNECTED -> {
                    // Disconnects of other devices leave the shared state alone. The stored
                    // address is erased only when the device is no longer among the bonded
                    // devices, so a still-bonded tracker stays remembered.
                    if (address == lastPairedAddress) {
                        connectionState = STATE_DISCONNECTED
                        decodedConnectedDevice = ""

                        bluetoothAdapter?.bondedDevices?.let { bondedDevices ->
                            if (bondedDevices.firstOrNull { it.address == address } == null) {
                                eraseLastPairedDevice()
                            }
                        }
                    }
                }
                ACTION_GATT_ABORTED -> {
                    // An abort resets the state whatever the address.
                    connectionState = STATE_DISCONNECTED
                }
            }

            // Every action is rebroadcast with its title and message, including actions not
            // matched above.
            broadcastUpdate(
                gattBluetoothDevice.action,
                gattBluetoothDevice.title,
                gattBluetoothDevice.message
            )
        }
    }

    /**
     * Erases the stored address before refreshing, so a later GATT disconnect for this address no
     * longer matches lastPairedAddress. isSilent is passed straight to refreshConnection.
     */
    fun disconnectDevice(address: String, isSilent: Boolean = false) {
        GlobalScope.launch(Dispatchers.IO) {

            if (lastPairedAddress == address) {
                eraseLastPairedDevice()
            }

            bluetoothGattControllers[address]?.refreshConnection(isSilent)
        }
    }

    /**
     * Walks the controllers without taking the map's lock. A disconnect broadcast goes out only
     * for the last paired device, and only if the state was not already disconnected, so repeated
     * calls send it once.
     */
    private fun disconnectDevices(refreshConnection: Boolean = false, title: String? = null, message: String? = null) {
        bluetoothGattControllers.values.forEach {
            if (refreshConnection) {
                it.refreshConnection(true)
            } else {
                it.disconnect()
            }

            if (it.bluetoothDevice.device.address == lastPairedAddress) {
                if (connectionState != STATE_DISCONNECTED) {
                    broadcastUpdate(
                        ACTION_GATT_DISCONNECTED,
                        title ?: getString(R.string.title_warning),
                        message ?: getString(R.string.text_device_disconnected)
                    )
                }
                connectionState = STATE_DISCONNECTED
            }
        }
    }

    /**
     * Returns null when permission or the adapter is missing, which differs from an empty set. A
     * bonded device must match the name rule and must not be remembered by another user. A device
     * that already has a controller gets that controller's status object, so callers see its live
     * status.
     */
    suspend fun getMyDevices(): Set<BluetoothDeviceWithStatus>? {
        if (!appHasBluetoothPermission()) {
            return null
        }

        return bluetoothAdapter?.bondedDevices?.filter {
            isLightBugDevice(it) && it.wasNotPairedToAnotherUser(bluetoothTrackerRepository)
        }?.map {
            bluetoothGattControllers[it.address]?.bluetoothDevice
                ?: BluetoothDeviceWithStatus(it, BluetoothDeviceWithStatus.Status.NONE)
        }?.toSet()
    }

    /**
     * Null when no address is stored or no controller exists for it.
     */
    private val lastPairedDeviceController get() =
        try {
            bluetoothGattControllers[lastPairedAddress]
        } catch (e: IllegalArgumentException) {
            null
        }

    internal suspend fun eraseLastPairedDevice() {
        bluetoothTrackerRepository.updateUserLastPairedDevice("")
    }

    /**
     * Read from the repository on each access; null when there is no user device entity.
     */
    private val lastPairedAddress get() = bluetoothTrackerRepository.getUserDeviceEntity()?.lastPairedDevice

    internal suspend fun addMyDevice(address: String) {
        // Empty addresses are ignored so they never overwrite a stored address.
        if (address.isEmpty()) return

        bluetoothTrackerRepository.updateUserLastPairedDevice(address)
    }

    fun startScanning(scanCallback: ScanCallback) {
        if (!appHasBluetoothPermission()) {
            return
        }

        // Stops any earlier scan first so only one callback is scanning at a time.
        stopScanning()
        leScanCallback = scanCallback
        bluetoothAdapter?.bluetoothLeScanner?.startScan(leScanCallback)
    }

    fun stopScanning() {
        if (!appHasBluetoothPermission()) {
            return
        }

        leScanCallback?.let {
            // The field is cleared before stopScan so a second stop call does nothing.
            leScanCallback = null
            bluetoothAdapter?.bluetoothLeScanner?.stopScan(it)
        }
    }

    @JvmOverloads
    fun alertTracker(customAlertEntity: CustomAlertEntity?, isEndless: Boolean = false, bigEndian: Boolean = false) {
        if (customAlertEntity == null) {
            return
        }

        GlobalScope.launch(alertDispatcher) {
            alertTracker(
                (if (isEndless)
                    customAlertEntity.repeatAlertBytes
                else
                    customAlertEntity.alertBytes),
                bigEndian
            )
        }
    }

    /**
     * Synchronized on the service instance so two callers cannot both read the same previous job
     * and run their alerts in parallel.
     */
    @JvmOverloads
    @Synchronized
    fun alertTracker(alert: Long, bigEndian: Boolean = true) {
        // Captures the previous job before it is replaced, under the lock, so each new alert waits
        // for the one before it to finish and alerts run in the order they were requested.
        val lastAlertTrackerJob = alertTrackerJob?.job

        alertTrackerJob = GlobalScope.launch(alertDispatcher) {
            lastAlertTrackerJob?.let {
                if (it.isActive) {
                    it.join()
                }
            }

            // Alerts go only to the last paired device's controller; nothing is sent when none is
            // stored.
            lastPairedDeviceController?.alertTracker(alert, bigEndian)
        }
    }

    /**
     * An unknown serial does nothing. A known one always broadcasts the deleted-from-project
     * action. If it is the last paired tracker, it is disconnected first, and when
     * showDeviceRemovedDialog is true a disconnect broadcast carries the removal message.
     */
    fun onTrackerDeletedFromProject(serialNumber: String, showDeviceRemovedDialog: Boolean = true) {
        GlobalScope.launch(Dispatchers.IO) {

            bluetoothTrackerRepository.getDecodedDevice(serialNumber)?.address?.let { address ->

                if (lastPairedAddress == address) {
                    // disconnectDevice starts its own coroutine, so the broadcasts below may go
                    // out before the refresh runs.
                    disconnectDevice(address, showDeviceRemovedDialog)
                    if (showDeviceRemovedDialog) {
                        broadcastUpdate(
                            ACTION_GATT_DISCONNECTED,
                            getString(R.string.text_device_disconnected),
                            getString(R.string.text_device_s_was_removed_from_project, serialNumber)
                        )
                    }
                }

                broadcastUpdate(ACTION_DEVICE_DELETED_FROM_PROJECT)
            }
        }
    }

    private val bluetoothStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A missing intent or extra yields -1, which falls into the disconnect branch.
            val state = intent?.getIntExtra(
                BluetoothAdapter.EXTRA_STATE,
                -1
            ) ?: -1

            // Only STATE_ON reconnects; every other state, including the turning-on and
            // turning-off states, disconnects all controllers.
            if (state == BluetoothAdapter.STATE_ON) {
                establishConnectionWithDevices()
            } else {
                GlobalScope.launch(Dispatchers.IO) {
                    disconnectDevices()
                }
            }
        }
    }

    /**
     * Extras are added only when non-null, so receivers must handle an absent title or message.
     */
    private fun broadcastUpdate(action: String,
                                title: String? = null,
                                message: String? = null) {
        val intent = Intent(action).apply {
            if (title != null) {
                putExtra(EXTRA_GATT_UPDATED_TITLE, title)
            }
            if (message != null) {
                putExtra(EXTRA_GATT_UPDATED_MESSAGE, message)
            }
        }

        sendBroadcast(intent)
    }

    /**
     * Controllers are disconnected and both listeners removed before the lifecycle dispatcher is
     * told. The final disconnect broadcast is sent only if the state was not already disconnected.
     */
    override fun onDestroy() {
        bluetoothGattControllers.values.forEach {
            it.disconnect()
        }
        unregisterReceiver(bluetoothStateReceiver)
        SignalRHub.instance.removeListener(this)
        dispatcher.onServicePreSuperOnDestroy()

        if (connectionState != STATE_DISCONNECTED) {
            broadcastUpdate(ACTION_GATT_DISCONNECTED)
        }
        connectionState = STATE_DISCONNECTED
        super.onDestroy()
    }

    /**
     * This state is static, so isTrackerConnected and the other values can be read without binding
     * to the service, and they outlive a single instance.
     */
    companion object {
        const val ACTION_GATT_CONNECTED = "com.onwave.owl.bluetooth.le.ACTION_GATT_CONNECTED"
        const val ACTION_GATT_DISCONNECTED = "com.onwave.owl.bluetooth.le.ACTION_GATT_DISCONNECTED"
        const val ACTION_GATT_ABORTED = "com.onwave.owl.bluetooth.le.ACTION_GATT_ABORTED"
        const val ACTION_DATA_AVAILABLE = "com.onwave.owl.bluetooth.le.ACTION_DATA_AVAILABLE"
        const val ACTION_BATTERY_LEVEL_CHANGED = "com.onwave.owl.bluetooth.le.ACTION_DATA_AVAILABLE"
        const val ACTION_DEVICE_DELETED_FROM_PROJECT = "com.onwave.owl.bluetooth.le.ACTION_DEVICE_DELETED_FROM_PROJECT"
        const val ACTION_GATT_UPDATE = "com.onwave.owl.bluetooth.le.ACTION_GATT_UPDATE"
        const val EXTRA_GATT_UPDATED_TITLE = "com.onwave.owl.bluetooth.le.EXTRA_GATT_UPDATED_TITLE"
        const val EXTRA_GATT_UPDATED_MESSAGE = "com.onwave.owl.bluetooth.le.EXTRA_GATT_UPDATED_MESSAGE"

        private const val STATE_DISCONNECTED = 0
        private const val STATE_CONNECTED = 4

        /**
         * Becomes STATE_CONNECTED on a GATT connect, and returns to STATE_DISCONNECTED on an
         * abort, a disconnect of the last paired device, adapter shutdown or service destruction.
         */
        private var connectionState: Int = STATE_DISCONNECTED
        private var decodedConnectedDevice: String = ""

        @JvmStatic
        var batteryLevel: Int = 100
        @JvmStatic
        val isTrackerConnected get() = connectionState == STATE_CONNECTED
        @JvmStatic
        val connectedDecodedDevice get() = decodedConnectedDevice


        /**
         * Below Android 12 (API S) this is always true; from S on, holding either the scan or the
         * connect permission is enough.
         */
        @JvmStatic
        fun appHasBluetoothPermission() =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ActivityCompat.checkSelfPermission(
                MessagingApp.applicationContext,
                android.Manifest.permission.BLUETOOTH_SCAN
            ) == PackageManager.PERMISSION_GRANTED ||
            ActivityCompat.checkSelfPermission(
                MessagingApp.applicationContext,
                android.Manifest.permission.BLUETOOTH_CONNECT
            ) == PackageManager.PERMISSION_GRANTED

        /**
         * True when no other user's entity names this address as its last paired device with
         * rememberLastDevice set. A null entity list counts as empty, so the result is then true.
         * For example, another user's entity with this address but rememberLastDevice false does
         * not exclude the device.
         */
        suspend fun BluetoothDevice.wasNotPairedToAnotherUser(bluetoothTrackerRepository: BluetoothTrackerRepository): Boolean {
            val currentUserEmail = MessagingApp.userEmail

            return bluetoothTrackerRepository.getUsersDevicesEntities().orEmpty()
                .filter { it.user != currentUserEmail && it.lastPairedDevice == address && it.rememberLastDevice }
                .isEmpty()
        }

        /**
         * A device with a null name is never matched.
         */
        fun isLightBugDevice(device: BluetoothDevice): Boolean {
            return device.name?.contains("LB-") ?: false
        }
    }
}
