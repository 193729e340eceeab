/*
 * Callbacks that the messages list uses for attachment and location taps.
 */
package com.veltevex.messaging.presentation.ChatActivity.MessagesList

import com.veltevex.messaging.data.entities.Attachment

interface OnMessageClickListener {
    fun onAttachmentClick(attachment: Attachment)
    fun onLocationClick(lat:Double,lon:Double)
}
