/*
 * Room row for a notification rule, filled from JSON under the Gson keys. projectId has no JSON
 * key, defaults to 0 and can be changed after the object is built. The nested enum turns an
 * indication list into a threshold message.
 */
package com.veltevex.messaging.data.entities

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName

@Entity(tableName = "accuracy_notification_rule")
data class AccuracyNotificationRuleEntity(

    @PrimaryKey
    @SerializedName("Id") val id: Int,
    @SerializedName("Event") val event: Int,
    @SerializedName("WarnSelf") val warnSelf: Boolean,
    @SerializedName("Timeout") val timeout: Int,
    @SerializedName("CustomAlert") val customAlert: String?,
    var projectId: Int = 0

) {
    enum class AccuracyIndicationColor(val title: String) {
        Green("Accuracy less than "),
        Amber("Accuracy between "),
        Red("Accuracy greater ");

        /**
         * Reads fixed indexes: Green uses 0, Amber uses 1, Red uses 2, so a shorter list throws.
         * For example, if index 1 has distanceFrom 5.0 and distanceTo 10.0, Amber gives "Accuracy
         * between 5.0 and 10.0".
         */
        fun getMessage(accuracyIndicationEntity: List<AccuracyIndicationEntity>) = when (this) {
            Green -> "$title${accuracyIndicationEntity[0].distanceTo}"
            Amber -> "$title${accuracyIndicationEntity[1].distanceFrom} " +
                    "and ${accuracyIndicationEntity[1].distanceTo}"

            Red -> "Accuracy greater than ${accuracyIndicationEntity[2].distanceFrom}"
        }

        companion object {
            /**
             * Looks up by position instead of name, for example 1 gives Amber. Any value outside 0
             * to 2 gives null.
             */
            fun valueOf(ordinal: Int): AccuracyIndicationColor? {
                return AccuracyIndicationColor.values().firstOrNull { it.ordinal == ordinal }
            }
        }
    }


    enum class AccuracyEvent() {
        Lost, Achieved
    }
}
