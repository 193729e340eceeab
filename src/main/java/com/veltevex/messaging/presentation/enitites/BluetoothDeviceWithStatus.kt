package com.veltevex.messaging.presentation.enitites

import android.bluetooth.BluetoothDevice

/**
 * decodedName defaults to device.name when constructed, or "" for a device that advertises no
 * name, so later renames of the device are not picked up; the field is mutable so callers can
 * replace it.
 */
data class BluetoothDeviceWithStatus(val device: BluetoothDevice, var status: Status = Status.NONE, var decodedName: String = device.name ?: "") {
    enum class Status {
        CONNECTED, CONNECTING, AVAILABLE, UNAVAILABLE, NONE;
    }

    // decodedName is deliberately left out of equality
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BluetoothDeviceWithStatus) return false

        if (device != other.device) return false
        if (status != other.status) return false

        return true
    }

    /**
     * Hash uses only device and status so it stays consistent with equals; changing status in
     * place changes the hash, so avoid mutating keys held in hashed sets.
     */
    override fun hashCode(): Int {
        var result = device.hashCode()
        result = 31 * result + status.hashCode()
        return result
    }

    override fun toString(): String {
        return "BluetoothDeviceWithStatus(device=$device, status=$status, decodedName=$decodedName)"
    }


}
