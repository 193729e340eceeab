/*
 * Binds the status list into rows with an icon and a label, and draws the row whose id equals
 * selectedItem in bold primary colour. A tap on a row forwards that row's status id to the
 * listener. The owner then calls updateSelected to move the highlight.
 */
package com.veltevex.messaging.presentation.TaskDetailsActivity.StatusDialog

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.veltevex.messaging.R
import com.veltevex.messaging.data.entities.BaseIdName
import com.veltevex.messaging.data.entities.TaskStatus
import com.veltevex.messaging.presentation.TaskActivity.TasksList.TaskClickListener

class StatusesListAdapter(
    private val statuses: List<BaseIdName>,
    private var selectedItem: Int,
    private val listener: TaskClickListener
) : RecyclerView.Adapter<StatusesListAdapter.ViewHolder>() {

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val statusIcon: ImageView = view.findViewById(R.id.status_icon)
        val text: TextView = view.findViewById(R.id.status_text)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.status_list_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = statuses.size

    fun updateSelected(selectedItem: Int) {
        this.selectedItem = selectedItem
        // Rebinds every row because both the old and the new highlighted rows must be redrawn; for
        // example, moving from Paused to Failed changes two rows.
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The icon is set only when TaskStatus knows this id.
        TaskStatus.getStatusById(statuses[position].id)?.let {
            holder.statusIcon.setImageResource(it.mipmapRes)
        }
        holder.text.text = statuses[position].name

        // Both branches set colour and typeface, so a recycled row never keeps another row's
        // highlight.
        if (statuses[position].id == selectedItem) {
            holder.text.setTextColor(holder.itemView.resources.getColor(R.color.colorPrimary))
            holder.text.typeface = Typeface.DEFAULT_BOLD
        } else {
            holder.text.setTextColor(holder.itemView.resources.getColor(R.color.black))
            holder.text.typeface = Typeface.DEFAULT
        }

        holder.itemView.setOnClickListener {
            listener.onTaskClicked(statuses[position].id)
        }
    }
}
