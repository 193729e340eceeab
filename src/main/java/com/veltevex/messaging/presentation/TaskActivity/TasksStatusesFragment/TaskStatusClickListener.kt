/*
 * Callback that receives a selected TaskStatus and the tasks already filtered to that status;
 * declared Serializable.
 */
package com.veltevex.messaging.presentation.TaskActivity.TasksStatusesFragment

import com.veltevex.messaging.data.entities.TaskListItem
import com.veltevex.messaging.data.entities.TaskStatus
import java.io.Serializable

interface TaskStatusClickListener : Serializable{
    fun onStatusClicked(status: TaskStatus, tasks: List<TaskListItem>)
}
