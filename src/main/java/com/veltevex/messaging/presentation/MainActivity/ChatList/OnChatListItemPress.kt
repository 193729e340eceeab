/*
 * The adapter calls this contract with the item of the tapped row.
 */
package com.veltevex.messaging.presentation.MainActivity.ChatList

import com.veltevex.messaging.presentation.enitites.ChatListItem

interface OnChatListItemPress {
    fun onChatItemPress(item: ChatListItem)
}
