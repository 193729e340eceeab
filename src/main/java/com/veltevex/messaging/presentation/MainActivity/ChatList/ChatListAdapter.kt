/*
 * Shows chat rows in a RecyclerView. updateData replaces the whole backing list and redraws it.
 * onCreateViewHolder inflates a row layout, and ViewHolder looks up that row's child views once.
 * onBindViewHolder copies one ChatListItem's fields into those views. A tap on a row is passed to
 * the OnChatListItemPress given to the constructor, with the item bound to that row. The adapter
 * keeps its own copy of the list, so later changes to the caller's list show only after updateData
 * is called again.
 */
package com.veltevex.messaging.presentation.MainActivity.ChatList

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.veltevex.messaging.R
import com.veltevex.messaging.presentation.enitites.ChatListItem

class ChatListAdapter(private val listener: OnChatListItemPress) :
    RecyclerView.Adapter<ChatListAdapter.ViewHolder>() {

    /**
     * Owned by the adapter and the only source for the item count and for binding.
     */
    private val items: MutableList<ChatListItem> = ArrayList()

    /**
     * Copies every element of data, so an empty list empties the view and duplicates stay as
     * separate rows; notifyDataSetChanged makes every visible row rebind.
     */
    fun updateData(data: List<ChatListItem>) {
        items.clear()
        items.addAll(data)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.chat_item_layout, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        // The listener is set again on each bind, so a recycled view reports the item it now
        // shows, not one bound to it earlier.
        holder.itemView.setOnClickListener {
            listener.onChatItemPress(item)
        }
        holder.userNameText.text = item.userName
        holder.messageText.text = item.message
        holder.avatarText.text = item.avatarText
        // INVISIBLE keeps the flag's space in the layout, so rows with and without a flag line up
        // the same.
        if (item.flagged) {
            holder.isFlaggedImage.visibility = View.VISIBLE
        } else {
            holder.isFlaggedImage.visibility = View.INVISIBLE
        }
        // A null date clears the text, so a reused view never keeps the date of an earlier row.
        holder.messageDate.text = item.formattedDate

        // Comparing with true treats a null read state as unread, so it is drawn in black; both
        // branches set every colour because a reused view keeps its last colours.
        if (item.isRead == true) {
            holder.userNameText.setTextColor(holder.itemView.resources.getColor(R.color.read_chat_color))
            holder.messageText.setTextColor(holder.itemView.resources.getColor(R.color.read_chat_color))
            holder.subject.setTextColor(holder.itemView.resources.getColor(R.color.read_chat_color))
            holder.messageTextDivider.setTextColor(holder.itemView.resources.getColor(R.color.read_chat_color))
        } else {
            holder.userNameText.setTextColor(holder.itemView.resources.getColor(R.color.black))
            holder.messageText.setTextColor(holder.itemView.resources.getColor(R.color.black))
            holder.subject.setTextColor(holder.itemView.resources.getColor(R.color.black))
            holder.messageTextDivider.setTextColor(holder.itemView.resources.getColor(R.color.black))
        }

        // A null isMy falls to the else branch and gets the other-user background.
        if (item.isMy == true) {
            holder.avatarContainer.background = holder.itemView.resources.getDrawable(R.drawable.my_user_avatar_background, null)
        } else {
            holder.avatarContainer.background = holder.itemView.resources.getDrawable(R.drawable.user_avatar_background, null)
        }

        holder.subject.text = item.subject

        // GONE, unlike the flag's INVISIBLE, removes the indicator's space when there are no
        // attachments.
        if (item.hasAttachments) {
            holder.attachmentsIndicator.visibility = View.VISIBLE
        } else {
            holder.attachmentsIndicator.visibility = View.GONE
        }

    }


    /**
     * Looks up the child views once per inflated row, so binding does not search the view tree
     * each time.
     */
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val userNameText: TextView = view.findViewById(R.id.message_list_username)
        val messageText: TextView = view.findViewById(R.id.message_list_message_text)
        val avatarText: TextView = view.findViewById(R.id.message_list_avatar_text)
        val isFlaggedImage: ImageView = view.findViewById(R.id.message_is_flagged_image)
        val messageDate: TextView = view.findViewById(R.id.message_date)
        val subject: TextView = view.findViewById(R.id.chats_list_item_subject)
        val messageTextDivider: TextView = view.findViewById(R.id.message_divider_text)
        val avatarContainer: RelativeLayout = view.findViewById(R.id.message_list_user_avatar_container)
        val attachmentsIndicator: ImageView = view.findViewById(R.id.message_attachment_indicator)
    }

}
