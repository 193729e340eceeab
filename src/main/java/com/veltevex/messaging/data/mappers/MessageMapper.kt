/*
 * Maps message responses to display messages and builds the request for sending a message from
 * text, a location and attachments.
 */
package com.veltevex.messaging.data.mappers

import android.location.Location

import com.veltevex.messaging.data.entities.Attachment
import com.veltevex.messaging.data.entities.DMessageCreate
import com.veltevex.messaging.data.entities.DMessageDetails
import com.veltevex.messaging.presentation.enitites.Message

class MessageMapper {
  companion object {
      fun mapMessage(messages: List<DMessageDetails>) : List<Message>{
          // The avatar letter is the first character of userName in upper case, so an empty
          // userName throws.
          return messages.map { message -> Message(
                  message.userName[0].uppercaseChar().toString(), message.userName, message.date, message.text,
                  message.isMy, message.attachments, message.lat, message.long)
          }
      }

      fun mapMessageCreate(message: String, location: Location, chatId: Int, attachments: List<Attachment>) : DMessageCreate{
          // Only the attachment ids and the location's latitude and longitude are sent.
          return DMessageCreate(chatId, message, lat = location.latitude, long = location.longitude, attachments = attachments.map { attachment -> attachment.id })
      }
  }
}
