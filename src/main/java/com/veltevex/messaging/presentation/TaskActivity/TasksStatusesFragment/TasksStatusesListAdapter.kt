/*
 * Shows one row per task status with its localized title, its icon and the number of tasks that
 * carry that status, and reports the status plus its matching tasks when a row is tapped. The
 * status-to-title map fixes both the row count and the row order. The task list is filtered again
 * on every bind, and updateData replaces it and redraws every row.
 */
package com.veltevex.messaging.presentation.TaskActivity.TasksStatusesFragment

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.veltevex.messaging.R
import com.veltevex.messaging.data.entities.TaskListItem
import com.veltevex.messaging.data.entities.TaskStatus

class TasksStatusesListAdapter(
    context: Context,
    private var tasks: List<TaskListItem>,
    private val onTaskStatusClicked: (TaskStatus, List<TaskListItem>) -> Unit
) : RecyclerView.Adapter<TasksStatusesListAdapter.ViewHolder>() {

    /**
     * mapOf keeps insertion order, so position 0 is STATUS_PLANNED and position 6 is
     * STATUS_FAILED. onBindViewHolder reads keys and values at the same index, so each title pairs
     * with its own status.
     */
    val data = mapOf(
    TaskStatus.STATUS_PLANNED to context.resources.getString(R.string.status_planned),
    TaskStatus.STATUS_ASSIGNED to context.resources.getString(R.string.status_assigned),
    TaskStatus.STATUS_ACCEPTED to context.resources.getString(R.string.status_accepted),
    TaskStatus.STATUS_IN_PROGRESS to context.resources.getString(R.string.status_in_progress),
    TaskStatus.STATUS_PAUSED to context.resources.getString(R.string.status_paused),
    TaskStatus.STATUS_COMPLETED to context.resources.getString(R.string.status_completed),
    TaskStatus.STATUS_FAILED to context.resources.getString(R.string.status_failed)
    )

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_tasks_status_list, parent, false)
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        with(holder.itemView) {
            val status = data.keys.elementAt(position)
            // Tasks are matched by comparing each item's status field with the status id. For
            // example, three tasks whose status equals STATUS_PAUSED.id show "3" on the paused
            // row.
            val tasksWithStatus = tasks.filter { it.status == status.id }
            val title = findViewById<TextView>(R.id.tv_title)
            title.text = data.values.elementAt(position)
            val count = findViewById<TextView>(R.id.tv_count)
            count.text = tasksWithStatus.size.toString()
            val statusImage = findViewById<ImageView>(R.id.iv_status_image)
            statusImage.setImageResource(status.mipmapRes)
            // The click passes the list filtered during this bind, so it reflects the tasks as of
            // the last bind.
            findViewById<FrameLayout>(R.id.item_view).setOnClickListener {
                onTaskStatusClicked(status, tasksWithStatus)
            }
        }
    }

    /**
     * The count comes from the map size, not from the tasks, so every status row appears with a
     * zero count even when the task list is empty.
     */
    override fun getItemCount(): Int = data.size

    /**
     * Only the task list changes; the titles stay as they were resolved from the constructor's
     * context.
     */
    fun updateData(data: List<TaskListItem>){
        tasks = data
        notifyDataSetChanged()
    }

    /**
     * The holder keeps no view references; child views are looked up by id on each bind.
     */
    inner class ViewHolder(item: View) : RecyclerView.ViewHolder(item)
}
