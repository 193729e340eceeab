/*
 * Holds a message's sender, text, attachments and coordinates, and reformats its date string for
 * display.
 */
package com.veltevex.messaging.presentation.enitites

import com.veltevex.messaging.data.entities.Attachment
import com.veltevex.messaging.utils.Utils

data class Message(
    val avatarText: String,
    val username: String,
    val date: String?,
    val text: String,
    val isMy: Boolean,
    val attachments: List<Attachment>,
    val lat: Double,
    val lon: Double,
) {

    fun getFormattedDate(): String {
        val inputFormat = "yyyy-MM-dd'T'HH:mm:ss"
        val outputFormat = "MMM d HH:mm"  // Desired output format: Month, Day, and Time

        // A null conversion result becomes an empty string, so this method never returns null.
        return Utils.convertTimeToLocal(date, inputFormat, outputFormat) ?: ""
    }
}
