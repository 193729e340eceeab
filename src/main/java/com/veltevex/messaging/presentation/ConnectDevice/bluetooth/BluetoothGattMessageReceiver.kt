/*
 * Shows an alert dialog whenever a GATT broadcast carries a title or a message extra. register
 * builds a receiver for the connected, disconnected, aborted and data-available actions and
 * registers it with the given context. onReceive reads the two text extras from those actions.
 * Only one dialog is kept: a new one dismisses the previous one before it is shown.
 */
package com.veltevex.messaging.presentation.ConnectDevice.bluetooth

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.util.Log

class BluetoothGattMessageReceiver : BroadcastReceiver() {
    /**
     * The dialog this receiver is currently showing, kept so the next message can replace it.
     */
    private var dialog: AlertDialog? = null

    companion object {
        @JvmStatic
        fun register(context: Context): BluetoothGattMessageReceiver {
            val receiver = BluetoothGattMessageReceiver()
            val intentFilter = IntentFilter()
            intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED)
            intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED)
            intentFilter.addAction(BluetoothLeService.ACTION_GATT_ABORTED)
            intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE)
            // From API 33 a runtime-registered receiver must declare whether it is exported;
            // RECEIVER_NOT_EXPORTED keeps out broadcasts from other apps.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                context.registerReceiver(receiver, intentFilter)
            }
            return receiver
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        Log.i("BluetoothGattReceiver", "onReceive \"${intent?.action}\"")
        var title: String? = null
        var message: String? = null

        // A null intent or any other action leaves both texts null, so no dialog is shown.
        if (intent != null) {
            when (intent.action) {
                BluetoothLeService.ACTION_GATT_CONNECTED,
                BluetoothLeService.ACTION_GATT_DISCONNECTED,
                BluetoothLeService.ACTION_GATT_ABORTED,
                BluetoothLeService.ACTION_DATA_AVAILABLE -> {
                    title = intent.getStringExtra(BluetoothLeService.EXTRA_GATT_UPDATED_TITLE)
                    message = intent.getStringExtra(BluetoothLeService.EXTRA_GATT_UPDATED_MESSAGE)
                }
            }
        }

        // Either text alone is enough; a message without a title shows a dialog with only a body
        // and the CLOSE button.
        if (title != null || message != null) {
            dialog?.dismiss()
            val builder = AlertDialog.Builder(context)
                .setNegativeButton("CLOSE") { dialogInterface, _ -> dialogInterface.dismiss() }
            if (title != null) builder.setTitle(title)
            if (message != null) builder.setMessage(message)
            // show() builds and displays the dialog; the result is kept so the next message can
            // dismiss it.
            dialog = builder.show()
        }
    }
}
