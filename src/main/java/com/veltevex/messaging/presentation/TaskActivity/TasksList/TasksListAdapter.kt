/*
 * Binds TaskListItem rows into task_list_item views, showing the name, description and status
 * icon, and forwards the tapped row's id to the constructor callback. setItems replaces the whole
 * list and redraws every row. Each bind looks up the item's status and may append an overdue
 * suffix to the name.
 */
package com.veltevex.messaging.presentation.TaskActivity.TasksList

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.veltevex.messaging.R
import com.veltevex.messaging.data.entities.TaskListItem
import com.veltevex.messaging.data.entities.TaskStatus
import com.veltevex.messaging.utils.Utils

class TasksListAdapter(
    private val onTaskClicked: (Int) -> Unit
) : RecyclerView.Adapter<TasksListAdapter.ViewHolder>() {

    /**
     * The adapter keeps its own list: setItems clears it and refills it, so later changes to the
     * caller's list do not reach it.
     */
    private val data: MutableList<TaskListItem> = mutableListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.task_list_item, parent, false)
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = data[position]
        val status = TaskStatus.getStatusById(item.status)
        // The suffix stays empty unless the task is in progress, has a planned completion date,
        // and that date is already past. For example, a date that parses to a time earlier than
        // now gives " (Overdue)".
        var deadline = ""
        if(status == TaskStatus.STATUS_IN_PROGRESS && item.plannedCompleteDate.isNotEmpty()){
            val date = Utils.convertStrToDate(item.plannedCompleteDate)
            deadline = if(System.currentTimeMillis() > date!!.time){
                " (Overdue)"
            } else {
                ""
            }
        }
        holder.nameText.text = item.name + deadline
        holder.descriptionText.text = data[position].description
        // The id is read from data when the click happens, at the position captured during this
        // bind.
        holder.itemView.setOnClickListener {
            onTaskClicked(data[position].id)
        }
        // The icon is set only when the status id resolves to a TaskStatus; otherwise the image
        // view is left untouched.
        status?.let { holder.statusIcon.setImageResource(it.mipmapRes) }
    }

    override fun getItemCount(): Int = data.size

    fun setItems(items: List<TaskListItem>) {
        data.clear()
        data.addAll(items)
        // This is a full refresh; no per-item change notifications are computed.
        notifyDataSetChanged()
    }

    /**
     * Caches the three child views, which are looked up once per inflated row.
     */
    inner class ViewHolder(item: View) : RecyclerView.ViewHolder(item) {
        val nameText: TextView = item.findViewById(R.id.task_name)
        val descriptionText: TextView = item.findViewById(R.id.task_description)
        val statusIcon: ImageView = item.findViewById(R.id.status_icon)
    }
}
