/*
 * Pairs a total count with a mutable, initially empty list of chat items.
 */
package com.veltevex.messaging.presentation.enitites

data class ChatListData(
    val total:Int,
    val list: MutableList<ChatListItem> = mutableListOf()
)
