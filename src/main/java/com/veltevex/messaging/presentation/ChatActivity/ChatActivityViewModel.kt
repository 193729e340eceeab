/*
 * Holds the state of one chat screen. It loads chat details and messages from ChatRepository on
 * the IO dispatcher, then switches to Main to publish them through LiveData. It also keeps the
 * list of files waiting to be sent, sends messages, and toggles the flagged and archived states.
 * The loading and error LiveData are shared by every operation. Flagging and archiving read the
 * current chatDetails, so details should be loaded before either is called.
 */
package com.veltevex.messaging.presentation.ChatActivity

import android.location.Location
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.veltevex.messaging.data.repository.ChatRepository
import com.veltevex.messaging.data.viewModel.Data
import com.veltevex.messaging.presentation.BaseActivity.BaseActivityViewModel
import com.veltevex.messaging.presentation.enitites.ChatDetails
import com.veltevex.messaging.presentation.enitites.ChatListItem
import com.veltevex.messaging.presentation.enitites.Message
import com.veltevex.messaging.presentation.enitites.response.ErrorResponse
import com.veltevex.messaging.presentation.enitites.response.NetworkErrorResponse
import com.veltevex.messaging.presentation.enitites.response.SuccessResponse
import com.veltevex.messaging.utils.CachedDocumentsUtil
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Every repository call uses chatItem.id, so one instance serves exactly one chat.
 */
class ChatActivityViewModel(
    private val repository: ChatRepository,
    private val chatItem: ChatListItem
) : BaseActivityViewModel() {

    private val messages: MutableLiveData<List<Message>> = MutableLiveData()
    /**
     * The state string is "STATE_SUCCESS" or "STATE_ERROR"; data stays null for a network error.
     */
    private val chatDetails: MutableLiveData<Data<ChatDetails?>> = MutableLiveData()
    private val error: MutableLiveData<Boolean> = MutableLiveData()
    private val attachments: MutableLiveData<List<File>> = MutableLiveData()
    private val loading: MutableLiveData<Boolean> = MutableLiveData()


    fun listenForErrors(): LiveData<Boolean> {
        return error
    }

    /**
     * Each call starts a new fetch and returns the same LiveData, so observers get updates from
     * every fetch.
     */
    fun getChatDetails(): LiveData<Data<ChatDetails?>> {
        fetchChatDetails()
        return chatDetails
    }

    fun getAttachments(): MutableLiveData<List<File>> {
        return attachments
    }

    internal fun fetchChatDetails() {


        try {

            // The loading flag is set through a Main launch because flagChat and archiveChat call
            // this method from an IO coroutine.
            viewModelScope.launch(Dispatchers.Main) {
                loading.value = true
            }

            viewModelScope.launch(Dispatchers.IO) {


                safeCall {

                    val response = repository.fetchChat(id = chatItem.id)

                    // LiveData.value may only be set on the main thread, so the result is handed
                    // back to Main.
                    viewModelScope.launch(Dispatchers.Main) {


                        // A success or error response whose data is null leaves chatDetails
                        // unchanged, but loading is still cleared below.
                        if (response is SuccessResponse<*>) {
                            ((response as SuccessResponse<ChatDetails>).data)?.let {
                                chatDetails.value = Data(state = "STATE_SUCCESS", data = it)
                            }

                        } else if (response is ErrorResponse<*>) {
                            ((response as ErrorResponse<ChatDetails>).data)?.let {
                                chatDetails.value = Data(state = "STATE_ERROR", data = it)
                            }

                        } else if (response is NetworkErrorResponse<*>) {
                            chatDetails.value =
                                Data(state = "STATE_ERROR", data = null)
                        }

                        loading.value = false
                    }

                }

            }

        } catch (e: Exception) {

            viewModelScope.launch(Dispatchers.Main) { error.value = true }
        }
    }


    fun getChatMessages(): LiveData<List<Message>> {

        fetchMessages()

        return messages
    }

    fun fetchMessages() {

        try {
            // Unlike fetchChatDetails, this sets the value directly, so it must be called on the
            // main thread.
            loading.value = true

            viewModelScope.launch(Dispatchers.IO) {

                safeCall {

                    val data = repository.fetchChatMessages(chatItem.id)

                    viewModelScope.launch(Dispatchers.Main) {

                        messages.value = data
                        loading.value = false
                    }
                }


            }

        } catch (e: Exception) {

            viewModelScope.launch(Dispatchers.Main) { error.value = true }
        }
    }

    /**
     * Returns the repository's LiveData, or null if the call throws. The loading flag is not
     * cleared here; callers can use hideLoading.
     */
    fun sendMessage(message: String, location: Location): LiveData<Pair<Boolean, String>>? {

        try {

            loading.value = true

            // The current attachment list is passed as it is and may be null.
            return repository.sendMessage(
                message, location, chatItem.id,
                attachments.value
            )

        } catch (e: Exception) {
            viewModelScope.launch(Dispatchers.Main) { error.value = true }
        }

        return null
    }

    fun flagChat() {


        try {

            loading.value = true

            viewModelScope.launch(Dispatchers.IO) {

                safeCall {

                    // Sends the opposite of the current flagged value; if no details are loaded,
                    // no update is made.
                    chatDetails.value?.data?.let {

                        if (it.flagged) {

                            repository.updateChat(chatItem.id, false, null)

                        } else {

                            repository.updateChat(chatItem.id, true, null)
                        }
                    }

                }

                // Loading is cleared, then the details are fetched again so observers see the new
                // flagged state.
                viewModelScope.launch(Dispatchers.Main) {

                    loading.value = false

                }

                fetchChatDetails()

            }

        } catch (e: Exception) {

            viewModelScope.launch(Dispatchers.Main) { error.value = true }
        }

    }

    fun clearError() {
        viewModelScope.launch(Dispatchers.Main) { error.value = false }
    }

    fun archiveChat() {

        try {

            viewModelScope.launch(Dispatchers.IO) {


                safeCall {

                    // The archived value is inverted, for example true becomes false. This
                    // requires chatDetails to already hold data.
                    repository.updateChat(chatItem.id, null, !chatDetails.value?.data?.archived!!)
                }

                fetchChatDetails()

            }

        } catch (e: Exception) {

            viewModelScope.launch(Dispatchers.Main) { error.value = true }
        }

    }


    fun updateAttachments(files: List<File>?) {

        // A null argument is ignored. On the first call the given list itself is stored.
        files?.let {

            if (attachments.value != null) {

                val list = attachments.value

                (list as MutableList<File>?)?.addAll(files)
                attachments.value = list

            } else {

                attachments.value = files
            }
        }

    }

    fun clearAttachments() {
        attachments.value = null
    }

    fun removeAttachment(file: File) {

        if (attachments.value != null) {

            // Works on a copy so the stored list is not changed. remove drops only the first equal
            // file, so [a, b, a] minus a gives [b, a].
            val list: MutableList<File> = ArrayList()

            list.addAll(attachments.value!!)
            list.remove(file)

            attachments.value = list

        }

    }


    fun hideLoading() {
        viewModelScope.launch(Dispatchers.Main) {
            loading.value = false
        }
    }


    fun listenForLoading(): MutableLiveData<Boolean> {
        return loading
    }

    /**
     * Cached documents are deleted when the ViewModel is destroyed.
     */
    override fun onCleared() {
        super.onCleared()

        CachedDocumentsUtil.clearCachedDocuments()
    }

}
