/*
 * Turns GATT broadcasts into calls on a BluetoothGattReceiverListener. register wraps the listener
 * in a receiver and registers it for the connected, disconnected, update and data-available
 * actions. onReceive maps each action to exactly one listener method. Data-available broadcasts,
 * such as the one BluetoothGattController sends after decoding a status reading, reach the
 * listener only when they carry a StatusCharacteristic extra.
 */
package com.veltevex.messaging.presentation.ConnectDevice.bluetooth

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.util.Log
import com.veltevex.messaging.presentation.enitites.StatusCharacteristic

class BluetoothGattReceiver(
    private val bluetoothGattReceiverListener: BluetoothGattReceiverListener
) : BroadcastReceiver() {
    companion object {
        @JvmStatic
        fun register(
            context: Context,
            bluetoothGattReceiverListener: BluetoothGattReceiverListener
        ): BluetoothGattReceiver {
            val receiver = BluetoothGattReceiver(bluetoothGattReceiverListener)
            val intentFilter = IntentFilter()
            intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED)
            intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED)
            intentFilter.addAction(BluetoothLeService.ACTION_GATT_UPDATE)
            intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE)
            // On API 33 and above the receiver is registered as not exported, so broadcasts from
            // other apps are not delivered to it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                context.registerReceiver(receiver, intentFilter)
            }
            return receiver
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        Log.i("BluetoothGattReceiver", "action: ${intent.action}")
        // Any other action is ignored.
        when (intent.action) {
            BluetoothLeService.ACTION_GATT_CONNECTED -> {
                bluetoothGattReceiverListener.onGattConnected()
            }
            BluetoothLeService.ACTION_GATT_DISCONNECTED -> {
                bluetoothGattReceiverListener.onGattDisconnected()
            }
            BluetoothLeService.ACTION_GATT_UPDATE -> {
                bluetoothGattReceiverListener.onGattUpdated()
            }
            BluetoothLeService.ACTION_DATA_AVAILABLE -> {
                // A data broadcast without the status extra, for example one built for other data,
                // calls nothing.
                val characteristic = intent.getSerializableExtra(
                    GattCharacteristicHelper.EXTRA_STATUS_CHARACTERISTIC
                ) as StatusCharacteristic?
                if (characteristic != null) {
                    bluetoothGattReceiverListener.onGattDataAvailable(characteristic)
                }
            }
        }
    }

    /**
     * The methods are called from onReceive, which Android runs on the main thread for receivers
     * registered without a handler, so implementations should return quickly.
     */
    interface BluetoothGattReceiverListener {
        fun onGattUpdated()
        fun onGattConnected()
        fun onGattDisconnected()
        /**
         * Declared nullable, but onReceive only ever passes a non-null status.
         */
        fun onGattDataAvailable(statusCharacteristic: StatusCharacteristic?)
    }
}
