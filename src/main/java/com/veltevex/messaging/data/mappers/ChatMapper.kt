/*
 * Converts chat data between presentation models and data-layer request and response types,
 * through stateless companion functions. Creating a chat resolves receiver, related-user, shape
 * and task text into ids against lookup lists the caller passes in. It also copies message text,
 * location and attachment ids into the nested message. List and detail responses go the other way,
 * deriving avatar letters and a comma-joined participant line.
 */
package com.veltevex.messaging.data.mappers

import com.veltevex.messaging.data.api.responseModels.ListResponse
import com.veltevex.messaging.data.entities.Attachment
import com.veltevex.messaging.data.entities.BaseIdName
import com.veltevex.messaging.data.entities.DChatCreate
import com.veltevex.messaging.data.entities.DChatDetails
import com.veltevex.messaging.data.entities.DChatList
import com.veltevex.messaging.data.entities.DChatUpdate
import com.veltevex.messaging.presentation.enitites.ChatCreate
import com.veltevex.messaging.presentation.enitites.ChatDetails
import com.veltevex.messaging.presentation.enitites.ChatListData
import com.veltevex.messaging.presentation.enitites.ChatListItem
import com.veltevex.messaging.utils.ParseTextToId

class ChatMapper {
    companion object {
        fun mapChatCreate(model: ChatCreate, usersList: List<BaseIdName>,
                          shapesList: List<BaseIdName>, tasksList: List<BaseIdName>, attachmentsList: List<Attachment>) : DChatCreate{
            return DChatCreate().apply {
                this.subject = model.subject
                // Each field is resolved against its own list, and usersList serves both receivers
                // and related users.
                this.users = ParseTextToId(model.receivers, usersList).parse()
                this.relatedUsers = ParseTextToId(model.related, usersList).parse()
                this.relatedShapes = ParseTextToId(model.shapes, shapesList).parse()
                this.relatedTasks = ParseTextToId(model.tasks, tasksList).parse()
                // Writes into the message object DChatCreate already holds rather than building a
                // new one.
                this.message.text = model.message
                this.isStarred = model.flagged
                this.message.lat = model.lat
                this.message.long = model.long
                // Only the ids of the attachments are kept.
                this.message.attachments = attachmentsList.map { attachment -> attachment.id }
            }
        }

        fun mapChatListItems(model: ListResponse<DChatList>) : ChatListData{
            // The total comes from recordsTotal, not from the size of data.
            return ChatListData(model.recordsTotal).apply {
                model.data.forEach {
                    // Throws on an empty userName, since the avatar letter takes its first
                    // character.
                    this.list.add(ChatListItem(it.id, it.lastMessage.userName, it.lastMessage.text,
                    it.lastMessage.userName[0].uppercaseChar().toString(), it.isStarred, it.subject, it.isRead,
                    it.lastMessage.date, it.lastMessage.isMy, it.lastMessage.hasAttachments))
                }
            }
        }

        /**
         * An empty users list throws at the return, which reads users[size - 1].
         */
        fun mapChatDetails(model: DChatDetails) : ChatDetails{
            val stringBuilder = StringBuilder()
            // With a single user, that name fills both the joined line and the second ChatDetails
            // argument.
            if (model.users.size == 1){
                stringBuilder.append(model.users[0].name)
            }
            else{
                model.users.forEach {
                    // The last user is skipped rather than appended, and the trailing ", " is
                    // removed. With users A, B, C this gives "A, B".
                    // Identity comparison means an earlier element that is the same object as the
                    // last is also skipped.
                    if (it === model.users[model.users.size - 1]) stringBuilder.replace(stringBuilder.length - 2, stringBuilder.length, "")
                    else{
                        stringBuilder.append(it.name)
                        stringBuilder.append(", ")
                    }
                }
            }
            // The last user's name is passed on its own, and the joined line holds the others.
            return ChatDetails(model.subject, model.users[model.users.size - 1].name, stringBuilder.toString(),
                model.isStarred, model.isTrashed, model.relatedUsers, model.relatedShapes, model.relatedTasks)
        }

        /**
         * The first field is always null here; only the starred and trashed flags, either of which
         * may be null, are set.
         */
        fun mapChatUpdate(starred: Boolean?, trashed: Boolean?): DChatUpdate {
            return DChatUpdate(null, starred, trashed)
        }
    }
}
