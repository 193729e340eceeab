/*
 * Lists attachments by name in a RecyclerView and reports the tapped attachment to a listener. The
 * list is fixed at construction, and no method replaces it.
 */
package com.veltevex.messaging.presentation.TaskRelatedObjectsActivity

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.veltevex.messaging.R
import com.veltevex.messaging.data.entities.Attachment

class AttachmentsListAdapter(
    private val list: List<Attachment>,
    private val listener: AttachmentsInteractionListener
) : RecyclerView.Adapter<AttachmentsListAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.attachments_list_item, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.title.text = list[position].name
        // The click lambda looks up list[position] at tap time with the position captured at bind.
        // Because the list never changes, that index stays valid.
        holder.itemView.setOnClickListener {
            listener.onAttachmentClick(list[position])
        }
    }

    inner class ViewHolder(item: View) : RecyclerView.ViewHolder(item) {
        val title: TextView = item.findViewById(R.id.attachment_title)
    }
}
