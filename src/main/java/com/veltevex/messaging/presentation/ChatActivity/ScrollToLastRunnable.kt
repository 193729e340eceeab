/*
 * Scrolls the chat list to its last message when run.
 */
package com.veltevex.messaging.presentation.ChatActivity

internal class ScrollToLastRunnable(private val activity: ChatActivity) : Runnable {
    override fun run() {
        activity.layoutManager.scrollToPosition(activity.messagesAdapter.itemCount - 1)
    }
}
