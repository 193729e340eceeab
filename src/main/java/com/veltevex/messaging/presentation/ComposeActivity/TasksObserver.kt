/*
 * Rebuilds the tasks dropdown picker whenever the observed task list changes. It first may add a
 * task, named by id in the launching intent, to activity.model.selectedTasks. The picker then
 * starts from a copy of that collection and writes removals and new picks back into it. Clicks on
 * the picker are reported to the activity.
 */
package com.veltevex.messaging.presentation.ComposeActivity

import androidx.lifecycle.Observer
import com.veltevex.messaging.R
import com.veltevex.messaging.data.entities.BaseIdName
import com.veltevex.messaging.presentation.custom.DropdownMultiPicker

class TasksObserver(private val activity: ComposeActivity): Observer<List<BaseIdName>> {

    override fun onChanged(tasks: List<BaseIdName>) {
        // Preselect the task whose id was passed in with the intent, if any
        activity.intent?.let { intent ->
            var data: BaseIdName? = null
            // A missing extra reads as 0, which counts as no task. For example, TASK_ID 7 with no
            // task of id 7 in the list leaves the selection as it was.
            val taskId = intent.getIntExtra("TASK_ID", 0)
            if(taskId != 0){
                data = tasks.find { it.id == taskId }
            }
            data?.let {
                // This runs before setAdapter, so the task is already in the copy the picker
                // starts with.
                activity.model.selectedTasks.add(it)
            }
        }

        activity.findViewById<DropdownMultiPicker>(R.id.tasks_dropdown).let { dropdownMultiPicker ->
            dropdownMultiPicker.setAdapter(activity.model.selectedTasks.toList(), true,
                { task -> task.name },
                onItemRemoveClick = { task -> activity.model.selectedTasks.remove(task) },
                onNewItemSelected = { task ->  activity.model.selectedTasks.add(task) })

            dropdownMultiPicker.setDropdownData(tasks)

            // A click hands this picker to setNewSelectedMultiPicker on the activity.
            dropdownMultiPicker.setOnMultiPickerClickListener {
                activity.setNewSelectedMultiPicker(dropdownMultiPicker)
            }
        }
    }
}
