/*
 * Backs the chat compose screen. On creation it loads the user, shape and task lists from
 * ChatRepository on an IO coroutine and raises the loading flag around that load. createChat
 * validates a ChatCreate and posts either the validation error or the repository's (success,
 * message) pair, sending the three loaded lists and the current attachments. Attachments are
 * always replaced with a whole new list value so observers get notified. When the view model is
 * cleared, the cached documents are cleared too.
 */
package com.veltevex.messaging.presentation.ComposeActivity

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.veltevex.messaging.data.entities.BaseIdName
import com.veltevex.messaging.data.repository.ChatRepository
import com.veltevex.messaging.presentation.BaseActivity.BaseActivityViewModel
import com.veltevex.messaging.presentation.enitites.ChatCreate
import com.veltevex.messaging.utils.CachedDocumentsUtil
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.Pair

class ComposeViewModel(
    private val chatRepository: ChatRepository
) : BaseActivityViewModel() {

    var isMoreOptionsExpanded = false

    /**
     * Holds the outcome of the last createChat call as a success flag and message; on timeout the
     * pair is (false, "Send Failed: Time is out").
     */
    private var createChatCallResult: MutableLiveData<Pair<Boolean, String>> =
        MutableLiveData<Pair<Boolean, String>>()
    val chatCallResult: LiveData<Pair<Boolean, String>>
        get() = createChatCallResult
    /**
     * Receives the non-null message from ChatCreate.validate and is exposed through
     * listenForErrors.
     */
    private val createChatError = MutableLiveData<String>()

    private val _usersList = MutableLiveData<List<BaseIdName>>()
    val usersList: LiveData<List<BaseIdName>>
        get() = _usersList

    private val _shapesList = MutableLiveData<List<BaseIdName>>()
    val shapesList: LiveData<List<BaseIdName>>
        get() = _shapesList

    private val _tasksList = MutableLiveData<List<BaseIdName>>()
    val tasksList: LiveData<List<BaseIdName>>
        get() = _tasksList

    val attachments = MutableLiveData<List<File>>()

    private val loading: MutableLiveData<Boolean> = MutableLiveData<Boolean>()
    /**
     * Returns the mutable holder itself, so callers can also write to it.
     */
    fun listenForLoading(): MutableLiveData<Boolean> {
        return loading
    }

    fun listenForErrors(): MutableLiveData<String> {
        return createChatError
    }

    /**
     * Selections are kept here so they outlive configuration changes, as the view model does.
     */
    var selectedToUsers: MutableSet<BaseIdName> = mutableSetOf()
    var selectedRelatedUsers: MutableSet<BaseIdName> = mutableSetOf()
    var selectedShapes: MutableSet<BaseIdName> = mutableSetOf()
    var selectedTasks: MutableSet<BaseIdName> = mutableSetOf()
    init {
        // The three fetches run one after another on this coroutine, so loading stays true until
        // all three lists are posted; postValue is needed because this runs off the main thread.
        viewModelScope.launch(Dispatchers.IO) {
            loading.postValue(true)

            _usersList.postValue(chatRepository.fetchAvailableUsersList())
            _shapesList.postValue(chatRepository.fetchAvailableShapesList())
            _tasksList.postValue(chatRepository.fetchAvailableTasksList())

            loading.postValue(false)

        }
    }

    fun createChat(chatCreateModel: ChatCreate) {
        val error = chatCreateModel.validate()
        if (error == null) {
            // If any of the three lists has not loaded yet, the call returns silently, with no
            // loading change and no error posted.
            val usersList = usersList.value ?: return
            val shapesList = shapesList.value ?: return
            val tasksList = tasksList.value ?: return

            loading.postValue(true)
            viewModelScope.launch(Dispatchers.IO) {
                safeCall {
                    // After 10,000 ms withTimeoutOrNull gives null, and the elvis turns that into
                    // a failure pair instead of waiting on the repository.
                    val chatCreateResult = withTimeoutOrNull(10_000) {
                        chatRepository.createChat(chatCreateModel, usersList, shapesList, tasksList, attachments.value)
                    } ?: (false to "Send Failed: Time is out")
                    createChatCallResult.postValue(chatCreateResult)

                    // This is reached only after the result pair is posted, and it clears loading
                    // on the main dispatcher with a direct set.
                    viewModelScope.launch(Dispatchers.Main) {
                        loading.value = false
                    }
                }
            }
        } else {
            // Here setValue is used, so createChat must be called on the main thread.
            createChatError.value = error
        }
    }

    fun updateAttachments(files: List<File>?) {
        // A null result from a picker leaves the attachments unchanged.
        if (files == null)
            return

        // The list is set again after adding, because adding to the list alone does not notify observers
        if (attachments.value != null) {
            // The current list object is reused as a mutable list and the new files are appended:
            // [a] plus [b, c] gives [a, b, c].
            val newList = attachments.value as MutableList<File>?
            newList?.addAll(files)
            attachments.value = newList
        } else
            attachments.value = files
    }

    fun removeAttachment(file: File)
    {
        // With no attachments yet, there is nothing to remove.
        val currentList: List<File> = attachments.value ?: return
        // The remove works on a fresh copy, so observers get a new value; remove drops only the
        // first equal file, and a missing file yields an unchanged copy.
        val newList = mutableListOf<File>()
        newList.addAll(currentList)
        newList.remove(file)
        attachments.value = newList
    }

    override fun onCleared() {
        super.onCleared()
        // Cached documents are tied to this compose session and are cleared when it ends.
        CachedDocumentsUtil.clearCachedDocuments()
    }
}
