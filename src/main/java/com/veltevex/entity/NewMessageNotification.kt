/*
 * Holds a chat message notification, with Gson mapping each capitalized JSON key, such as
 * UserName, to a field.
 */
package com.veltevex.entity

import com.google.gson.annotations.SerializedName

data class NewMessageNotification(
    @SerializedName("Title") var title: String,
@SerializedName("Message") var message: String,
@SerializedName("UserName") var username: String,
@SerializedName("ChatId") var chatId: Int,
)
