/*
 * Mutable record tying a BluetoothDeviceWithStatus to an action string, with optional extra
 * fields.
 */
package com.veltevex.messaging.presentation.enitites

data class GattBluetoothDevice(
 var device: BluetoothDeviceWithStatus,
 var action: String,
 var title: String? = null,
 var message: String? = null,
 var batteryLevel: Int? = null
) {

}
