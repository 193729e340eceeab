/*
 * Keeps one GATT connection to a tracker and turns its events into GattBluetoothDevice reports
 * passed to onGattUpdated. connect opens the link, and the callback then marks the device
 * connected, discovers services and queues a notification-enable and a read for each matching
 * characteristic. alertTracker queues its writes the same way. Queued operations run one at a time
 * through enqueue and next: each read, write or descriptor callback releases the next one, and
 * disconnect empties the queue. Decoded status readings are also broadcast inside the app and
 * checked against battery thresholds.
 */
package com.veltevex.messaging.presentation.ConnectDevice.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.util.Log
import com.veltevex.messaging.R
import com.veltevex.messaging.data.repository.BluetoothTrackerRepository
import com.veltevex.messaging.presentation.enitites.BluetoothDeviceWithStatus
import com.veltevex.messaging.presentation.enitites.GattBluetoothDevice
import com.veltevex.messaging.presentation.enitites.StatusCharacteristic
import java.util.UUID

/**
 * Holds one GATT link to a tracker: reads and subscribes to its characteristics, writes alert
 * codes, and reports every event through onGattUpdated.
 */
@SuppressLint("MissingPermission")
class BluetoothGattController(
    private val service: BluetoothLeService,
    val bluetoothDevice: BluetoothDeviceWithStatus,
    private val bluetoothTrackerRepository: BluetoothTrackerRepository,
    private val onGattUpdated: (GattBluetoothDevice) -> Unit
) {
    /**
     * The live connection, null before connect and after disconnect; connection callbacks from any
     * other BluetoothGatt are ignored by comparing against this field.
     */
    private var gatt: BluetoothGatt? = null
    /**
     * Previous battery reading, fed to getLevel. Starting at 100 means the first status at or
     * below 30 already raises a warning; for example, a first reading of 25 gives "30%".
     */
    private var lastBattery = 100

    // Android runs one GATT operation at a time, so they are queued and advanced from callbacks
    private val operations = ArrayDeque<() -> Boolean>()
    /**
     * True while a started operation waits for its callback; it is read and changed only inside
     * the synchronized methods, together with operations.
     */
    private var busy = false

    /**
     * Only CONNECTED is checked here, so a link still CONNECTING is torn down and replaced by a
     * new attempt.
     */
    fun connect() {
        if (!BluetoothLeService.appHasBluetoothPermission() ||
            bluetoothDevice.status == BluetoothDeviceWithStatus.Status.CONNECTED) return
        // Releases any earlier BluetoothGatt first, so its late callbacks fail the identity check
        // in onConnectionStateChange.
        disconnect()
        bluetoothDevice.status = BluetoothDeviceWithStatus.Status.CONNECTING
        report(BluetoothLeService.ACTION_GATT_UPDATE)
        // autoConnect is false, so Android makes one direct attempt. A failure arrives as
        // STATE_DISCONNECTED while the status is still CONNECTING, which is reported as
        // ACTION_GATT_ABORTED.
        gatt = bluetoothDevice.device.connectGatt(service, false, gattCallback)
    }

    /**
     * Reconnects on its own only to the device the user chose to remember.
     */
    fun establishConnection() {
        // Without a stored user device entity nothing happens.
        val userDevice = bluetoothTrackerRepository.getUserDeviceEntity() ?: return
        // A device already CONNECTING is skipped so the pending attempt is not restarted; connect
        // itself skips CONNECTED.
        if (userDevice.rememberLastDevice && userDevice.lastPairedDevice == bluetoothDevice.device.address &&
            bluetoothDevice.status != BluetoothDeviceWithStatus.Status.CONNECTING) {
            connect()
        }
    }

    // Closes the link without reporting it: the callback ignores the released gatt
    @Synchronized
    fun disconnect() {
        // Pending operations belong to the old link and are dropped; clearing busy lets the next
        // link's first operation start at once.
        operations.clear()
        busy = false
        // gatt is nulled before BluetoothGatt.disconnect is called, so the STATE_DISCONNECTED
        // callback for this link no longer matches and produces no report.
        val closing = gatt
        gatt = null
        closing?.disconnect()
        closing?.close()
        // The status always ends as NONE, which is why the disconnect callback reads wasConnected
        // before calling this method.
        bluetoothDevice.status = BluetoothDeviceWithStatus.Status.NONE
    }

    /**
     * Closes the link and removes the bond, so the tracker must be paired again; a silent refresh
     * reports the disconnect without a dialog.
     */
    fun refreshConnection(isSilent: Boolean = false) {
        disconnect()
        try {
            // removeBond is not public on BluetoothDevice, so it is looked up by reflection. Any
            // failure, such as a missing method, is only logged, and the disconnect is still
            // reported.
            bluetoothDevice.device.javaClass.getMethod("removeBond").invoke(bluetoothDevice.device)
        } catch (e: Exception) {
            Log.e(TAG, "removeBond failed", e)
        }
        // A silent refresh passes null title and message and sends only the action.
        report(
            BluetoothLeService.ACTION_GATT_DISCONNECTED,
            if (isSilent) null else service.getString(R.string.title_warning),
            if (isSilent) null else service.getString(R.string.text_device_disconnected)
        )
    }

    /**
     * The service and characteristic are looked up when the operation runs, not when it is queued.
     * An alert queued before discovery or after disconnect finds nothing, returns false and is
     * skipped.
     */
    fun alertTracker(alert: Long, bigEndian: Boolean) {
        enqueue {
            val characteristic = gatt?.getService(UUID.fromString(GattCharacteristicHelper.SERVICE_UUID))
                ?.getCharacteristic(UUID.fromString(GattCharacteristicHelper.ALERT_UUID))
            // The && chain short-circuits: the value is set only when the characteristic exists,
            // and the write starts only when setting the value succeeded.
            val isWritten = characteristic != null &&
                GattCharacteristicHelper.setAlertValue(characteristic, alert, bigEndian) &&
                gatt?.writeCharacteristic(characteristic) == true
            // The alert is recorded as soon as the write has started, not when the device confirms
            // it.
            if (isWritten) GattCharacteristicHelper.alertSent(alert, bigEndian)
            // Returning false makes next move on, because no onCharacteristicWrite will arrive for
            // a write that never started.
            isWritten
        }
    }

    @Synchronized
    private fun enqueue(operation: () -> Boolean) {
        operations.addLast(operation)
        // isDone is false so a running operation keeps busy set; the new one starts at once only
        // when the queue was idle.
        next(isDone = false)
    }

    // An operation that fails to start is skipped; a started one waits for its callback
    @Synchronized
    private fun next(isDone: Boolean = true) {
        // Completion callbacks call this with the default true, which frees the slot.
        if (isDone) busy = false
        // For example, with a queue of a read that fails to start followed by a write that starts:
        // the read returns false and busy is cleared, then the write is taken and busy stays true,
        // so the loop stops until the write's callback calls next.
        while (!busy) {
            // An empty queue returns with busy false, so the next enqueue starts immediately.
            val operation = operations.removeFirstOrNull() ?: return
            busy = true
            if (!operation()) busy = false
        }
    }

    /**
     * Both steps are needed. setCharacteristicNotification only turns on local delivery, and
     * writing the configuration descriptor asks the device to send notifications; that write's
     * onDescriptorWrite then advances the queue.
     */
    private fun enableNotification(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic): Boolean {
        val descriptor = characteristic.getDescriptor(UUID.fromString(CCCD_UUID))
        // A refused local enable or a missing descriptor returns false, so the queue skips this
        // characteristic.
        if (!gatt.setCharacteristicNotification(characteristic, true) || descriptor == null) return false
        descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        return gatt.writeDescriptor(descriptor)
    }

    /**
     * Only status or RTK data add an extra; for any other characteristic the intent stays empty
     * and nothing is broadcast or reported.
     */
    private fun onCharacteristic(characteristic: BluetoothGattCharacteristic) {
        val intent = Intent()
        GattCharacteristicHelper.putCharacteristicAsExtra(intent, characteristic)
        (intent.getSerializableExtra(GattCharacteristicHelper.EXTRA_STATUS_CHARACTERISTIC) as StatusCharacteristic?)?.let {
            // the status goes to the app's BluetoothGattReceiver (SOS button, fall detection)
            service.sendBroadcast(Intent(intent).setAction(BluetoothLeService.ACTION_DATA_AVAILABLE).setPackage(service.packageName))
            // For example, lastBattery 33 and reading 29 give "30%". A following reading of 28
            // then has last 29 and gives null, so each crossing warns once.
            val level = getLevel(lastBattery, it.battery)
            lastBattery = it.battery
            report(
                BluetoothLeService.ACTION_DATA_AVAILABLE,
                level?.let { service.getString(R.string.title_low_battery) },
                level?.let { l -> service.getString(R.string.text_battery_low_s_s, bluetoothDevice.decodedName, l) },
                it.battery
            )
        }
        // An RTK reading triggers only a plain update report; its decoded values are not passed
        // on.
        if (intent.hasExtra(GattCharacteristicHelper.EXTRA_RTK_CHARACTERISTIC)) {
            report(BluetoothLeService.ACTION_GATT_UPDATE)
        }
    }

    /**
     * Packs the device, the action, optional dialog text and the battery level into one
     * GattBluetoothDevice for the callback.
     */
    private fun report(action: String, title: String? = null, message: String? = null, batteryLevel: Int? = null) {
        onGattUpdated(GattBluetoothDevice(bluetoothDevice, action, title, message, batteryLevel))
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            // Callbacks from a gatt that disconnect released or connect replaced are dropped.
            if (gatt != this@BluetoothGattController.gatt) return
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                bluetoothDevice.status = BluetoothDeviceWithStatus.Status.CONNECTED
                report(BluetoothLeService.ACTION_GATT_CONNECTED)
                // The result arrives in onServicesDiscovered, which fills the operation queue.
                gatt.discoverServices()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A link that never came up counts as aborted
                val wasConnected = bluetoothDevice.status == BluetoothDeviceWithStatus.Status.CONNECTED
                // disconnect resets the status to NONE, so wasConnected must be read before this
                // call.
                disconnect()
                report(
                    if (wasConnected) BluetoothLeService.ACTION_GATT_DISCONNECTED else BluetoothLeService.ACTION_GATT_ABORTED,
                    service.getString(R.string.title_warning),
                    service.getString(if (wasConnected) R.string.text_connection_lost_s else R.string.text_could_not_connect_s,
                        bluetoothDevice.decodedName)
                )
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            // After a failed discovery nothing is queued; the link stays up with no reads or
            // notifications.
            if (status != BluetoothGatt.GATT_SUCCESS) return
            // Only characteristics of the helper's service whose UUIDs the helper accepts are
            // touched.
            gatt.services.filter { GattCharacteristicHelper.isLightBugService(it) }
                .flatMap { it.characteristics }
                .filter { GattCharacteristicHelper.isLightBugGatt(it) }
                .forEach {
                    // For a characteristic with both properties, the descriptor write is queued
                    // ahead of its read.
                    if (it.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) {
                        enqueue { enableNotification(gatt, it) }
                    }
                    if (it.properties and BluetoothGattCharacteristic.PROPERTY_READ != 0 &&
                        it.uuid.toString() != GattCharacteristicHelper.ALERT_UUID) {
                        enqueue { gatt.readCharacteristic(it) }
                    }
                }
        }

        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            // A failed read still advances the queue.
            if (status == BluetoothGatt.GATT_SUCCESS) onCharacteristic(characteristic)
            next()
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            // Notifications are not queued operations, so this callback does not call next.
            onCharacteristic(characteristic)
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            // Advances the queue whatever the write status.
            next()
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            // Completes the descriptor write started by enableNotification.
            next()
        }
    }

    companion object {
        private const val TAG = "BluetoothGattController"
        // Client characteristic configuration descriptor, which switches notifications on
        private const val CCCD_UUID = "00002902-0000-1000-8000-00805f9b34fb"
    }
}

/**
 * Runs getLevel over a sample sequence: 100, 25, 31, 32, 33, 29 prints "30%" for 25 and for 29,
 * and null for the others.
 */
fun main() {
    val battery = arrayOf(100, 25, 31, 32, 33, 29)
    var lasBattery = 100
    battery.forEach { bat ->
        println("$bat = ${getLevel(lasBattery, bat)}")
        lasBattery = bat
    }
}

// Reports the threshold crossed when the level drops from above it to at or below it
fun getLevel(last: Int, level: Int): String? {
    // The 15% check runs first, so a drop from 40 to 10 returns "15%". A drop from 20 to 15
    // returns "15%", but a drop from 15 to 10 returns null, because the previous value must be
    // above 15.
    if (level <= 15 && last >= 15 && last > 15) return "15%"
    if (level <= 30 && last >= 30 && last > 30) return "30%"
    return null
}
