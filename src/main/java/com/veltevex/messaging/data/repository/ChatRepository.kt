/*
 * Wraps a chat network service behind calls that turn most failures into fallback values
 * (false-and-message pairs, null, empty lists or error responses) while rethrowing HTTP 401 to the
 * caller. The create and send paths first upload any files, then pass the attachments the service
 * returns into the mapped create model, so the chat or message request goes out only after the
 * upload succeeds. Mappers convert presentation models into service payloads and service results
 * back into presentation models.
 */
package com.veltevex.messaging.data.repository

import android.location.Location
import androidx.lifecycle.liveData
import com.veltevex.messaging.data.api.ChatService
import com.veltevex.messaging.data.api.responseModels.ListResponse
import com.veltevex.messaging.data.entities.Attachment
import com.veltevex.messaging.data.entities.BaseIdName
import com.veltevex.messaging.data.entities.ChatSearch
import com.veltevex.messaging.data.entities.DChatList
import com.veltevex.messaging.data.mappers.ChatMapper
import com.veltevex.messaging.data.mappers.FileMapper
import com.veltevex.messaging.data.mappers.MessageMapper
import com.veltevex.messaging.presentation.enitites.ChatCreate
import com.veltevex.messaging.presentation.enitites.ChatDetails
import com.veltevex.messaging.presentation.enitites.ChatListData
import com.veltevex.messaging.presentation.enitites.Message
import com.veltevex.messaging.presentation.enitites.response.ErrorResponse
import com.veltevex.messaging.presentation.enitites.response.NetworkErrorResponse
import com.veltevex.messaging.presentation.enitites.response.ServerResponse
import com.veltevex.messaging.presentation.enitites.response.SuccessResponse
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withTimeoutOrNull
import retrofit2.HttpException

class ChatRepository(
    private val chatService: ChatService,
    private val token: String
) {

    suspend fun createChat(
        model: ChatCreate,
        usersList: List<BaseIdName>,
        shapesList: List<BaseIdName>,
        tasksList: List<BaseIdName>,
        attachments: List<File>?
    ): Pair<Boolean, String> {
        // Returns (true, "Message sent") on success; any non-401 HTTP error or other exception
        // yields (false, text) instead of throwing.
        return try {
            val uploadedAttachments = mutableListOf<Attachment>()
            // A null or empty file list skips the upload, so the mapper receives an empty
            // attachment list.
            if (attachments?.isNotEmpty() == true) {
                val filesParts = FileMapper.mapFiles(attachments)
                uploadedAttachments.addAll(chatService.uploadChatAttachments(filesParts))
            }

            val chatCreationModel = ChatMapper.mapChatCreate(model, usersList, shapesList, tasksList, uploadedAttachments)
            chatService.createChat(chatCreationModel)
            Pair(true, "Message sent")
        } catch (ex: HttpException) {
            // A 401 escapes to the caller while every other failure becomes a false result.
            if (ex.code() == 401) {
                throw ex
            }
            // Example: code 413 gives "Sending Failed : Attachment too Large"; code 500 gives
            // "Sending Failed " with only the empty suffix.
            val error413 = if (ex.code() == 413) ": Attachment too Large" else ""
            Pair(false, "Sending Failed $error413")
        } catch (ex: Exception) {
            Pair(false, "Sending Failed")
        }
    }

    /**
     * makeChatListReq already turns non-401 HTTP and IO failures into an empty response, so those
     * reach the mapper as an empty list rather than producing null; exceptions other than
     * HttpException are not caught here.
     */
    suspend fun fetchChatList(model: ChatSearch): ChatListData? {
        return try {
            val list = makeChatListReq(model)
            ChatMapper.mapChatListItems(list)
        } catch (ex: HttpException) {
            if (ex.code() != 401) null
            else throw ex
        }
    }

    /**
     * Forwards the paging and filter fields unchanged; on failure it returns an empty list with a
     * count of 0.
     */
    private suspend fun makeChatListReq(model: ChatSearch): ListResponse<DChatList> {
        return try {
            chatService.getChatList(
                length = model.length,
                startFrom = model.startFrom,
                search = model.search,
                isTrashed = model.isTrashed,
                isStarred = model.isStarred
            )
        } catch (e: HttpException) {
            if (e.code() == 401) throw e
            else ListResponse(emptyList(), 0)
        } catch (e: IOException) {
            ListResponse(emptyList(), 0)
        }
    }

    /**
     * No catch in this method or the two after it, so every service exception, including 401,
     * reaches the caller.
     */
    suspend fun fetchAvailableUsersList(): List<BaseIdName> {
        return chatService.getChatUsers()
    }

    suspend fun fetchAvailableShapesList(): List<BaseIdName> {
        return chatService.getChatShapes()
    }

    suspend fun fetchAvailableTasksList(): List<BaseIdName> {
        return chatService.getChatTasks()
    }

    /**
     * Not a suspend function and uses the blocking execute(), so it has to be called off the main
     * thread.
     */
    fun fetchChat(id: Int): ServerResponse<ChatDetails> {
        return try {
            val chat = chatService.getChat(id = id).execute()
            // A successful status with a null body, such as 204, still becomes an ErrorResponse
            // carrying that status code.
            if (chat.isSuccessful) {
                val chatResp = chat.body()
                if (chatResp == null) {
                    ErrorResponse(dataServer = null, errorCode = chat.code())
                } else {
                    val result = ChatMapper.mapChatDetails(chatResp)
                    SuccessResponse(result)
                }
            } else ErrorResponse(dataServer = null, errorCode = chat.code())
        } catch (ex: HttpException) {
            // A 401 is rethrown; any other caught exception becomes a NetworkErrorResponse with no
            // status code.
            if (ex.code() == 401) throw ex else NetworkErrorResponse()
        } catch (ex: Exception) {
            NetworkErrorResponse()
        }
    }

    /**
     * Non-401 failures become an empty list, so callers cannot tell an empty chat from a failed
     * fetch.
     */
    suspend fun fetchChatMessages(id: Int): List<Message> {
        return try {
            val messages = chatService.getChatMessages(id = id)
            MessageMapper.mapMessage(messages)
        } catch (ex: HttpException) {
            if (ex.code() != 401) emptyList()
            else throw ex
        } catch (ex: Exception) {
            emptyList()
        }
    }

    /**
     * Returns LiveData that runs the upload and send on the IO dispatcher once observed and emits
     * exactly one (success, message) pair.
     */
    fun sendMessage(
        message: String,
        location: Location,
        chatId: Int,
        attachments: List<File>?
    ) = liveData(Dispatchers.IO) {
        // Gives up after 10 seconds and reports a timeout instead
        val result = withTimeoutOrNull(1000 * 10) {
            try {
                val uploadedAttachments = mutableListOf<Attachment>()
                if (attachments?.isNotEmpty() == true) {
                    val filesParts = FileMapper.mapFiles(attachments)
                    uploadedAttachments.addAll(chatService.uploadChatAttachments(filesParts))
                }
                val sendMessageModel = MessageMapper.mapMessageCreate(
                    message = message,
                    location = location,
                    chatId = chatId,
                    attachments = uploadedAttachments
                )
                chatService.sendMessage(
                    id = chatId,
                    model = sendMessageModel
                )
                // Success carries an empty message, unlike createChat's "Message sent".
                Pair(true, "")
            } catch (ex: HttpException) {
                // This rethrow leaves the timeout block and the liveData builder, so no pair is
                // emitted for a 401.
                if (ex.code() == 401) {
                    throw ex
                }
                val error413 = if (ex.code() == 413) ": Attachment too Large" else ""
                Pair(false, "Sending Failed $error413")
            } catch (ex: Exception) {
                Pair(false, "Sending Failed")
            }
        }
        // withTimeoutOrNull returns null only when the time limit expires; every other outcome is
        // already a pair.
        emit(result ?: Pair(false, "Sending failed: Time is out"))
    }

    /**
     * Either flag may be null; the mapper builds the update model from whichever values are given,
     * and failures other than 401 are silently ignored.
     */
    suspend fun updateChat(chatId: Int, isStarred: Boolean?, isTrashed: Boolean?) {
        val model = ChatMapper.mapChatUpdate(isStarred, isTrashed)
        try {
            chatService.updateChat(
                model = model,
                id = chatId
            )
        } catch (ex: HttpException) {
            if (ex.code() == 401) throw ex
        } catch (ex: Exception) {
        }
    }
}
