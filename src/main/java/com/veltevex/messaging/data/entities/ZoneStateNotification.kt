package com.veltevex.messaging.data.entities

import com.google.gson.annotations.SerializedName

data class ZoneStateNotification(
    @SerializedName("Id") val id: Int,
    @SerializedName("ZoneState") val _zoneState: Int,
    @SerializedName("CustomAlertLevel") val customAlertLevel: String?
) {
    /**
     * Throws NoSuchElementException when the raw value is not an ordinal of ZoneState, so reading
     * this property can fail even though parsing succeeded.
     */
    val zoneState: ZoneState get() = ZoneState.valueOf(this._zoneState)

    /**
     * Wire values are ordinals, so Red is 0 and Green is 1; reordering or inserting constants
     * changes how stored values are read.
     */
    enum class ZoneState {
        Red, Green;

        companion object {
            // Looks the state up by its ordinal; throws NoSuchElementException for unknown values
            fun valueOf(ordinal: Int): ZoneState = values().first { it.ordinal == ordinal }
        }
    }
}
