/*
 * Tracks Bluetooth devices seen during a scan, looks each up through the repository for a decoded
 * name, pin and availability, and publishes the available ones through devicesData. Scan results
 * go from onNewScanResult to decodeDevice, and updateMyDevices sends a batch to decodeDevices;
 * both store entities in decodedDevicesEntities keyed by address. Pairing broadcasts reach
 * onDeviceStatusUpdated, which answers a pairing request with the stored pin or retries createBond
 * for the pending device. onScanStarted should run before each scan so the saved paired address
 * and the cache are reset.
 */
package com.veltevex.messaging.presentation.ConnectDevice

import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.veltevex.messaging.data.entities.DecodedDeviceEntity
import com.veltevex.messaging.data.local.SettingsLocalData
import com.veltevex.messaging.data.repository.BluetoothTrackerRepository
import com.veltevex.messaging.presentation.BaseActivity.BaseActivityViewModel
import com.veltevex.messaging.presentation.ConnectDevice.bluetooth.BluetoothLeService
import com.veltevex.messaging.presentation.enitites.BluetoothDeviceWithStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ConnectDeviceViewModel(private val bluetoothTrackerRepository: BluetoothTrackerRepository) :
    BaseActivityViewModel() {

    /**
     * Each post replaces the whole value: the scan path posts a one-device set, while the batch
     * path posts every available device at once.
     */
    val devicesData = MutableLiveData<Set<BluetoothDeviceWithStatus>>()

    /**
     * Broadcasts for this address are ignored; it is loaded from settings at scan start, set by
     * onDeviceConnect and cleared on a pairing request.
     */
    private var pairedDeviceAddress: String = ""
    private var lastPairedDevice: String = ""
    /**
     * Device whose bond was started by createBond; bond-state broadcasts act only for its address.
     */
    private var bondingDevice: BluetoothDeviceWithStatus? = null
    private var isConnectingToDevice: Boolean = false

    /**
     * A key with a null value means a lookup is pending or returned nothing; any key at all stops
     * a second lookup for that address.
     */
    private var decodedDevicesEntities: MutableMap<String, DecodedDeviceEntity?> =
        mutableMapOf()

    fun onScanStarted() {
        pairedDeviceAddress = SettingsLocalData.getInstance().getString("paired_device", "")!!
        lastPairedDevice = pairedDeviceAddress
        decodedDevicesEntities.clear()
    }

    fun onNewScanResult(device: BluetoothDevice) {
        // Already-bonded devices and addresses seen earlier in this scan are skipped.
        if (!decodedDevicesEntities.containsKey(device.address) && device.bondState != BluetoothDevice.BOND_BONDED) {

            Log.d("onNewScanResult", "device.address = ${device.name}")

            // The placeholder is stored before the coroutine starts, so repeated scan results for
            // the same address during the suspended lookup do not start another one.
            decodedDevicesEntities[device.address] = null

            viewModelScope.launch {
                if (with(BluetoothLeService) { device.wasNotPairedToAnotherUser(bluetoothTrackerRepository) }) {
                    decodeDevice(device)
                }
            }
        }
    }

    fun onDeviceStatusUpdated(intent: Intent): Boolean {
        var bondingResult = false
        val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
        device?.let {
            Log.d(
                "ConnectDeviceViewModel",
                "onDeviceFound: ${it.name}, ${it.address}, ${it.bondState}, ${intent.action}"
            )

            // Broadcasts for the device already connected return false without any action.
            if (it.address == pairedDeviceAddress) return bondingResult

            when (intent.action) {
                BluetoothDevice.ACTION_PAIRING_REQUEST -> {
                    Log.d("ConnectDeviceViewModel", "onDeviceFound: pairing request")
                    isConnectingToDevice = true
                    pairedDeviceAddress = ""
                    lastPairedDevice = it.address
                    // True only when a non-empty pin is cached for this address.
                    bondingResult = pairDevice(it)
                    Log.d("ConnectDeviceViewModel", "onDeviceFound: pairing result $bondingResult")
                }

                BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                    Log.d("ConnectDeviceViewModel", "onDeviceFound: bonding state changed")
                    val pairedDevice = bondingDevice
                    // Retry bonding while bonding is in progress or when the pending device lost
                    // its bond; broadcasts for any other device, or with no bond started here,
                    // are left alone.
                    if ((it.bondState == BluetoothDevice.BOND_BONDING || it.bondState == BluetoothDevice.BOND_NONE) &&
                        pairedDevice != null && pairedDevice.device.address == it.address
                    ) {
                        createBond(pairedDevice)
                        bondingResult = true
                    }
                    Log.d("ConnectDeviceViewModel", "onDeviceFound: bonding result $bondingResult")
                    return bondingResult
                }
            }
        }

        return bondingResult
    }

    /**
     * Bonds only devices that BluetoothLeService accepts, and remembers the device so later
     * bond-state broadcasts retry it.
     */
    fun createBond(device: BluetoothDeviceWithStatus): Boolean {
        if (BluetoothLeService.isLightBugDevice(device.device)) {
            device.device.createBond()
            bondingDevice = device
            return true
        }
        return false
    }

    private fun pairDevice(bluetoothDevice: BluetoothDevice): Boolean {
        bluetoothDevice.let {
            val deviceEntity = decodedDevicesEntities[it.address]
            val pin = deviceEntity?.pin

            // A missing entity, null pin or empty pin returns false and leaves the system pairing
            // untouched.
            if (!pin.isNullOrEmpty()) {
                it.setPin(pin.toByteArray())
                return true
            }

            return@pairDevice false
        }
    }

    fun onDeviceConnect(address: String) {
        pairedDeviceAddress = address
    }

    fun onReceiveGattUpdate(action: String?) {
        when (action) {
            BluetoothLeService.ACTION_GATT_DISCONNECTED, BluetoothLeService.ACTION_GATT_ABORTED -> {
                isConnectingToDevice = false
            }
        }
    }

    fun updateMyDevices(getDevices: suspend () -> Set<BluetoothDeviceWithStatus>?) {
        viewModelScope.launch {
            val devices = getDevices()
            // A null or empty result skips the lookup, leaving devicesData as it was.
            if (!devices.isNullOrEmpty()) {
                decodeDevices(devices)
            }
        }
    }

    private suspend fun decodeDevices(devices: Set<BluetoothDeviceWithStatus>) {
        safeCall {
            // Names and addresses go as two parallel lists in the set's iteration order.
            val decodedByDeviceBase = bluetoothTrackerRepository.getDecodedDevices(devices.map { it.device.name },
                devices.map { it.device.address })

            val availableDevices = mutableSetOf<BluetoothDeviceWithStatus>()

            decodedByDeviceBase.map { decodedDeviceEntity ->
                decodedDeviceEntity?.let { deviceEntity ->
                    devices.find { device -> device.device.name == deviceEntity.idEncoded }?.let {
                        saveDecodedDevice(it, deviceEntity)

                        if (deviceEntity.isAvailable)
                            availableDevices.add(it)
                    }
                }
            }

            // Posted even when empty; for example, three devices with two decoded and one
            // available post a one-element set.
            devicesData.postValue(availableDevices.toSet())
        }
    }

    private suspend fun decodeDevice(device: BluetoothDevice) {
        val deviceWithStatus = BluetoothDeviceWithStatus(device)
        val decodedDeviceNameEntity = decodedDevicesEntities[deviceWithStatus.device.address]
        // Scan results always store a null placeholder first, so this branch applies only once a
        // real entity has been saved; it updates the name and returns without posting.
        if (decodedDeviceNameEntity != null) {
            deviceWithStatus.decodedName = decodedDeviceNameEntity.name
            return
        }

        // A null result or an empty list leaves the device unposted, with only the null
        // placeholder in the cache.
        val decodedDevice = safeCallWithResult {
            bluetoothTrackerRepository.getDecodedDevices(listOf(deviceWithStatus.device.name),
                listOf(deviceWithStatus.device.address))
        }?.firstOrNull()

        decodedDevice?.let {
            saveDecodedDevice(deviceWithStatus, it)
            if (it.isAvailable)
                devicesData.postValue(setOf(deviceWithStatus))
        }
    }

    private fun saveDecodedDevice(
        deviceWithStatus: BluetoothDeviceWithStatus, decodedDeviceEntity: DecodedDeviceEntity,
    ) {
        // Overwrites any earlier entity for the address, so the latest lookup wins.
        decodedDevicesEntities[deviceWithStatus.device.address] = decodedDeviceEntity
        deviceWithStatus.decodedName = decodedDeviceEntity.name
    }

    fun rememberLastDevice(isRemember: Boolean) {
        // The repository write runs on the IO dispatcher, off the main thread.
        viewModelScope.launch(Dispatchers.IO) {
            bluetoothTrackerRepository.updateUserRememberLastDevice(isRemember)
        }
    }

    fun isRememberLastDevice(): Boolean {
        // Runs on the caller's thread and gives false when no user device entity exists.
        return bluetoothTrackerRepository.getUserDeviceEntity()?.rememberLastDevice ?: false
    }
}
