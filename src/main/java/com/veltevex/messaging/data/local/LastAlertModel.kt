/*
 * Pairs an alert text with its raw timestamp so it can be shown as "alert at time".
 */
package com.veltevex.messaging.data.local

import com.veltevex.messaging.presentation.ConnectDevice.bluetooth.GattCharacteristicHelper

data class LastAlertModel (val lastAlert: String, val timestamp: Long){
    /**
     * Recomputed on each read.
     */
    val time : String
        get() = GattCharacteristicHelper.convertTime(timestamp)

    override fun toString(): String {
        return "$lastAlert at $time"
    }
}
