/*
 * One Serializable chat list row; every field except id has a default.
 */
package com.veltevex.messaging.presentation.enitites

import com.veltevex.messaging.utils.Utils
import java.io.Serializable

data class ChatListItem(
    val id: Int,
    val userName: String = "",
    val message: String = "",
    val avatarText: String = "",
    val flagged: Boolean = false,
    val subject:String = "",
    val isRead: Boolean? = false,
    val date: String? = null,
    val isMy: Boolean? = null,
    val hasAttachments:Boolean = false) : Serializable {
   /**
    * As a getter, each read reformats date through Utils.convertTimeToLocal, from the
    * seconds-precision input pattern to a month, day and time pattern.
    */
   val formattedDate get() = Utils.convertTimeToLocal(date, "yyyy-MM-dd'T'HH:mm:ss", "MMM dd HH:mm")
}
