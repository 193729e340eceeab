package com.veltevex.messaging.presentation.ChatActivity

import android.location.Location
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.tasks.OnSuccessListener
import com.veltevex.messaging.R

/**
 * Sends the typed message with the device's last position (none known reads as 0,0, which the
 * messages list shows without a location), then clears the input and the attachments and shows
 * the new message at the bottom; the send button is enabled again whatever the result.
 */
internal class OnLastLocationSuccess(private val activity: ChatActivity) : OnSuccessListener<Location?> {
    override fun onSuccess(location: Location?) {
        val input = activity.findViewById<EditText>(R.id.new_message_input)
        // Each send adds a new observer tied to the activity's lifecycle.
        activity.chatViewModel.sendMessage(input.text.toString(), location ?: Location(""))?.observe(activity) { result ->
            activity.chatViewModel.hideLoading()
            if (result.first) {
                input.text.clear()
                activity.chatViewModel.clearAttachments()
                activity.hideKeyboard()
                activity.chatViewModel.fetchMessages()
                activity.findViewById<RecyclerView>(R.id.chat_messages_list).post(ScrollToLastRunnable(activity))
            } else {
                Toast.makeText(activity, result.second, Toast.LENGTH_LONG).show()
            }
            // Enabled after either branch so that a failed send can be retried.
            activity.findViewById<ImageButton>(R.id.ic_message_send).isEnabled = true
        }
    }
}
