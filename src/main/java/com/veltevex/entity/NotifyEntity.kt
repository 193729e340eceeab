/*
 * Carries only an integer type code; NotifyType names one kind, SyncZoneStateNotification.
 */
package com.veltevex.entity

import com.google.gson.annotations.SerializedName

data class NotifyEntity(@SerializedName("Type") val type: Int) {
    enum class NotifyType {
        SyncZoneStateNotification
    }
}
