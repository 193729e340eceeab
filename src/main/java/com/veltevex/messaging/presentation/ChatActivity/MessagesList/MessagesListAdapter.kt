/*
 * Shows a chat's messages as rows inflated from message_item_layout, each with avatar text, sender
 * name, date, text, attachments and an optional location link. The adapter keeps its own list,
 * which updateData replaces as a whole. onBindViewHolder reads that list by position. Taps on an
 * attachment or on the location link go to the OnMessageClickListener passed in at construction,
 * so the caller decides what they do.
 */
package com.veltevex.messaging.presentation.ChatActivity.MessagesList

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.veltevex.messaging.R
import com.veltevex.messaging.presentation.custom.extended.DropDownPickerFlowLayout
import com.veltevex.messaging.presentation.enitites.Message

class MessagesListAdapter(private val listener: OnMessageClickListener) :
    RecyclerView.Adapter<MessagesListAdapter.ViewHolder>() {

    /**
     * Owned by the adapter; updateData copies the caller's elements in, so later changes to the
     * caller's list appear only after the next updateData call.
     */
    private val messages = arrayListOf<Message>()

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val messageAvatarText = view.findViewById<TextView>(R.id.message_avatar_text)
        val messageUsername = view.findViewById<TextView>(R.id.message_username)
        val messageDate = view.findViewById<TextView>(R.id.message_date)
        val messageText = view.findViewById<TextView>(R.id.message_text)
        val avatarContainer =
            view.findViewById<RelativeLayout>(R.id.message_list_user_avatar_container)
        val attachmentsList: DropDownPickerFlowLayout =
            view.findViewById(R.id.message_attachments_list)
        val locationIcon = view.findViewById<ImageView>(R.id.location_image)
    }

    /**
     * Clearing before adding means an empty list empties the chat view rather than keeping the old
     * messages.
     */
    fun updateData(data: List<Message>) {
        messages.clear()
        messages.addAll(data)
        // Redraws every row with no per-item animations, because the adapter does not track which
        // messages changed.
        notifyDataSetChanged()
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.message_item_layout, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return messages.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // getItemCount returns messages.size, so RecyclerView only asks for positions inside this
        // list.
        val message = messages[position]
        holder.messageAvatarText.text = message.avatarText
        holder.messageUsername.text = message.username
        // A null date clears what this recycled row showed before.
        holder.messageDate.text = message.getFormattedDate()
        holder.messageText.text = message.text
        // Both cases are set, so a recycled row never keeps the other kind's background.
        if (message.isMy) {
            holder.avatarContainer.background = holder.itemView.resources.getDrawable(R.drawable.my_user_avatar_background)
        } else {
            holder.avatarContainer.background = holder.itemView.resources.getDrawable(R.drawable.user_avatar_background)
        }
        // A new attachment adapter is built on every bind, so a recycled row never lists the
        // previous message's attachments; a tap passes the tapped Attachment to the listener.
        holder.attachmentsList.adapter = holder.attachmentsList.Adapter(
            newData = message.attachments,
            mapItem = { it.name },
            onItemClick = { listener.onAttachmentClick(it) }
        )
        // The location shows only when both coordinates are nonzero: lat 52.1 with lon 0.0 hides
        // it, as does lat 0.0 with lon 30.5.
        if(message.lat!= 0.0 && message.lon!=0.0){
            holder.locationIcon.visibility = View.VISIBLE
            // The link is looked up on each bind because the ViewHolder holds no field for it.
            holder.itemView.findViewById<TextView>(R.id.location_link).visibility = View.VISIBLE
            holder.itemView.findViewById<TextView>(R.id.location_link).setOnClickListener {
                // The lambda captures this bind's message, so a recycled row reports the
                // coordinates of the message bound to it most recently.
                listener.onLocationClick(message.lat,message.lon)
            }
        } else{
            // Hiding both views stops a recycled row from showing the location of the message it
            // held before.
            holder.locationIcon.visibility = View.GONE
            holder.itemView.findViewById<TextView>(R.id.location_link).visibility = View.GONE

        }
    }
}
