package com.veltevex.messaging.presentation.ChatActivity

import android.view.View

/**
 * Typing shows the last message above the keyboard; leaving the input hides the keyboard.
 */
internal class NewMessageFocusListener(private val activity: ChatActivity) : View.OnFocusChangeListener {
    override fun onFocusChange(view: View, hasFocus: Boolean) {
        // Posted so the scroll runs after this focus change is handled.
        if (hasFocus) view.post(ScrollToLastRunnable(activity)) else activity.hideKeyboard()
    }
}
