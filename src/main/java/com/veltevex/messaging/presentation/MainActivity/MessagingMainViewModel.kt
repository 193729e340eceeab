/*
 * Holds the chat list screen's state. It loads pages of chats from ChatRepository on the IO
 * dispatcher and posts each result to one LiveData on the main dispatcher. Search text, the flag
 * filter and the archived filter are kept as fields and folded into each ChatSearch request
 * together with the paging offset. A search or filter change restarts paging at offset 0 and
 * replaces the list, while fetchNextPage appends a page. initSavedState restores the fields
 * getDataToSave exports, so restored filters shape the next request, including the first load from
 * getChats.
 */
package com.veltevex.messaging.presentation.MainActivity

import android.widget.ImageView
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.veltevex.messaging.R
import com.veltevex.messaging.data.entities.ChatSearch
import com.veltevex.messaging.data.repository.ChatRepository
import com.veltevex.messaging.presentation.BaseActivity.BaseActivityViewModel
import com.veltevex.messaging.presentation.enitites.ChatListItem
import com.veltevex.messaging.presentation.enitites.MainActivityState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MessagingMainViewModel(private val repository: ChatRepository): BaseActivityViewModel() {
    companion object {
        /**
         * Sent as the length of every request. It is also how fetchNextPage detects the end: a
         * loaded list whose size is not a multiple of 40 is taken as complete.
         */
        private const val CHATS_ON_PAGE_AMOUNT = 40
    }

    private var chats = MutableLiveData<List<ChatListItem>>()
    /**
     * Offset of the first chat in the next request. generateChatSearchModel reads it when the
     * request is built, not when the coroutine is launched.
     */
    private var position = 0
    private var endReached = false
    private var searchText = ""
    private var flagFilterEnabled = false
    var archivedFilterEnabled = false

    /**
     * Resets paging and starts a load, then returns the same LiveData every time, so observers see
     * the result once it is posted.
     */
    fun getChats(): LiveData<List<ChatListItem>> {
        position = 0
        endReached = false
        fetchChats()
        return chats
    }

    fun listenForLoading(): LiveData<Boolean> {
        return isLoading()
    }

    fun fetchChats() {
        isLoading().value = true

        viewModelScope.launch(Dispatchers.IO) {
            safeCall {
                // This load always sends empty search text, whatever searchText holds, but keeps
                // both filter flags.
                val data = repository?.fetchChatList(generateChatSearchModel("", flagFilterEnabled, archivedFilterEnabled))

                viewModelScope.launch(Dispatchers.Main) {
                    // Replaces the whole list; it becomes null if the repository gave no data.
                    chats.value = data?.list
                    isLoading().value = false
                }
            }
        }
    }

    fun onSearchChange(text: String) {
        // An enabled flag filter becomes isStarred true. A disabled one becomes null, so the
        // request puts no restriction on starred state.
        if (flagFilterEnabled) {
            search(text, true, archivedFilterEnabled)
        } else {
            search(text, null, archivedFilterEnabled)
        }

        // Stored after the search starts; the request already received the text directly.
        searchText = text
    }

    fun getDataToSave(): MainActivityState {
        return MainActivityState(searchText, archivedFilterEnabled, flagFilterEnabled)
    }

    fun toggleFilter(filterView: ImageView) {
        if (!flagFilterEnabled) {
            search(searchText, true, archivedFilterEnabled)
            filterView.setImageResource(R.mipmap.flag_ic_enabled)
            flagFilterEnabled = true;
        } else {
            search(searchText, null, archivedFilterEnabled)
            filterView.setImageResource(R.mipmap.flag_ic)
            flagFilterEnabled = false;
        }
    }

    fun fetchNextPage() {
        // A list size that is not a multiple of the page size means the last page was already loaded
        chats.value?.let {
            // Example: 80 chats gives 80 % 40 == 0, so the next request starts at 80. 95 chats
            // gives 15, so endReached is set and nothing more is requested. An empty list also
            // gives 0, so a request from offset 0 is made.
            position = it.size
            if (position % CHATS_ON_PAGE_AMOUNT != 0) {
                endReached = true
                position = 0
            }
        }

        if (!endReached) {
            isLoading().value = true

            viewModelScope.launch(Dispatchers.IO) {
                safeCall {
                    val data = repository?.fetchChatList(generateChatSearchModel(searchText, flagFilterEnabled, archivedFilterEnabled))

                    viewModelScope.launch(Dispatchers.Main) {
                        // A new list object is built from the current items followed by the new
                        // page, keeping the loaded order. It is then posted in place of the old
                        // list.
                        val list = mutableListOf<ChatListItem>()

                        chats.value?.let {
                            list.addAll(it)
                        }

                        data?.list?.let {
                            list.addAll(it)
                        }

                        chats.value = list
                        isLoading().value = false
                    }
                }
            }
        }
    }

    fun resetSearch() {
        searchText = ""
        viewModelScope.launch(Dispatchers.IO) {
            safeCall {
                val data = repository?.fetchChatList(generateChatSearchModel("", flagFilterEnabled, archivedFilterEnabled))

                viewModelScope.launch(Dispatchers.Main) {
                    chats.value = data?.list
                    isLoading().value = false
                }
            }
        }
    }

    fun toggleArchived() {
        if (!archivedFilterEnabled) {
            // The request carries empty text and no starred restriction, whatever searchText and
            // flagFilterEnabled hold.
            search("", null, true)
            archivedFilterEnabled = true
        } else {
            search("", null, false)
            archivedFilterEnabled = false
        }
    }

    fun isArchived(): Boolean {
        return archivedFilterEnabled
    }

    private fun generateChatSearchModel(text: String, isStarred: Boolean?, archived: Boolean = false): ChatSearch {
        // isStarred becomes true only when passed as true; false and null both become null. The
        // archived flag is sent as isTrashed.
        return ChatSearch(
                search = text,
                startFrom = position,
                length = CHATS_ON_PAGE_AMOUNT,
                isStarred = if (isStarred != null && isStarred) true else null,
                isTrashed = archived)
    }

    private fun search(text: String, isStarred: Boolean?, archived: Boolean = false) {
        isLoading().value = true
        // A new list is paged from its start.
        position = 0
        endReached = false

        viewModelScope.launch(Dispatchers.IO) {
            safeCall {
                val data = repository?.fetchChatList(generateChatSearchModel(text, isStarred, archived))

                viewModelScope.launch(Dispatchers.Main) {
                    chats.value = data?.list
                    isLoading().value = false
                }
            }
        }
    }

    fun initSavedState(savedState: MainActivityState?) {
        // A null saved state leaves every field at its default. Nothing is fetched here, so the
        // restored values take effect on the next request.
        savedState?.let {
            this@MessagingMainViewModel.searchText = savedState.searchText
            archivedFilterEnabled = savedState.archived
            flagFilterEnabled = savedState.flagged
        }
    }
}
