/*
 * Shows one page of tasks for a single status in a RecyclerView and passes task clicks on to the
 * hosting activity. newInstance stores the task list and the status name in the fragment
 * arguments. onCreate reads them back into data and status, and onViewCreated builds the adapter
 * over data. updateData later refills the same list with only the tasks whose status matches this
 * page. Because updateData reads the lateinit status, it must only be called after onCreate has
 * set it.
 */
package com.veltevex.messaging.presentation.TaskActivity.TasksViewPager

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.veltevex.messaging.R
import com.veltevex.messaging.data.entities.TaskListItem
import com.veltevex.messaging.data.entities.TaskStatus
import com.veltevex.messaging.presentation.TaskActivity.TasksList.TaskClickListener
import com.veltevex.messaging.presentation.TaskActivity.TasksList.TasksListAdapter

import java.io.Serializable

class TaskListPageFragment : Fragment() {
    /**
     * The fragment's own list; updateData clears and refills it in place, then hands it to the
     * adapter again.
     */
    private var data: MutableList<TaskListItem> = mutableListOf()
    private var adapter: TasksListAdapter? = null

    private var taskClickListener: TaskClickListener? = null
    /**
     * Set only in getArgs; updateData compares each item's status against its id.
     */
    private lateinit var status: TaskStatus

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getArgs()
    }

    private fun getArgs() {
        arguments?.also { args ->
            try {
                // Reverses newInstance, which stores the status by its enum name.
                status = TaskStatus.valueOf(args.getString(DATA_STATUS)!!)
                // Only a ClassCastException is caught and logged; the list then stays as the empty
                // default. A copy is kept: until the arguments are saved they hold the caller's
                // own list, which updateData would otherwise clear.
                data = (args.getSerializable(DATA_LIST) as List<TaskListItem>).toMutableList()
            } catch (ex: ClassCastException) {
                Log.d("TASKS LIST", ex.message ?: "null")
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_task_list_page_adapter, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The empty-state text is hidden when the arguments carried tasks; updateData shows or
        // hides it for the tasks it brings.
        if (data.isNotEmpty()) {
            requireView().findViewById<TextView>(R.id.tv_empty_view).visibility = View.GONE
        }
        // The adapter calls back with the clicked task's id.
        adapter = TasksListAdapter { onTaskClicked(it) }
        view.findViewById<RecyclerView>(R.id.frame_tasks_list).layoutManager =
            LinearLayoutManager(context)
        view.findViewById<RecyclerView>(R.id.frame_tasks_list).adapter = adapter
        adapter?.setItems(data)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The listener is kept only when the activity implements TaskClickListener; otherwise
        // onTaskClicked drops clicks.
        if (requireActivity() is TaskClickListener)
            taskClickListener = requireActivity() as TaskClickListener
    }

    private fun onTaskClicked(taskId: Int) {
        taskClickListener?.onTaskClicked(taskId)
    }

    companion object {
        private const val DATA_LIST = "data_list"
        private const val DATA_STATUS = "data_status"

        fun newInstance(data: List<TaskListItem>, status: TaskStatus) =
            TaskListPageFragment().apply {
                arguments = Bundle().apply {
                    // The list goes into the Bundle as is; the cast throws ClassCastException if
                    // the list type is not Serializable.
                    putSerializable(DATA_LIST, data as Serializable)
                    putString(DATA_STATUS, status.name)
                }
            }
    }

    fun updateData(data: List<TaskListItem>) {
        this.data.clear()
        // For example, if status.id is 2, only items whose status is 2 are kept and the rest are
        // dropped.
        this.data.addAll(data.filter { it.status == status.id })
        adapter?.setItems(this.data)
        // view is null before onCreateView and after the view is destroyed; the list is still
        // updated, and onViewCreated later sets the empty text from it.
        view?.findViewById<TextView>(R.id.tv_empty_view)?.visibility = if (this.data.isEmpty()) View.VISIBLE else View.GONE
    }
}
