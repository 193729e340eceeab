package com.veltevex.helper

import com.veltevex.messaging.data.entities.CustomAlertEntity

/**
 * Mutable holder for one alert; fields are vars so reset() can clear it in place. Equality and
 * hash ignore customAlertEntity, so two alerts with different entities but equal other fields
 * compare equal.
 */
data class CustomAlert(
    var id: String = "",            //Alert ID (empty = no active alert)
    var customAlertEntity: CustomAlertEntity? = null,
    var isRepeatAlert: Boolean = false,                         //Is a repeat Alert? (True=repeat, False=Not repeat)
    var zoneId: Int = -1,               //Zone ID (-1 = none)
    var event: CustomAlertHelper.Event? = null                //Last Event for the specified zone.
) {
    /**
     * Restores every field to its constructor default, so isActive becomes false.
     */
    fun reset() {
        id = ""
        customAlertEntity = null
        isRepeatAlert = false
        zoneId = -1
        event = null
    }

    val isActive: Boolean
        get() = id.isNotEmpty()

    // customAlertEntity is left out of equality and hashing
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Exact class match, so subclasses never equal a CustomAlert.
        if (javaClass != other?.javaClass) return false

        other as CustomAlert

        if (id != other.id) return false
        if (isRepeatAlert != other.isRepeatAlert) return false
        if (zoneId != other.zoneId) return false
        return event == other.event
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + isRepeatAlert.hashCode()
        // zoneId is already an Int, so it is mixed in directly; -1 still contributes.
        result = 31 * result + zoneId
        result = 31 * result + (event?.hashCode() ?: 0)
        return result
    }
}
