/*
 * Hosts a RecyclerView of task statuses built from a task list passed in through the fragment
 * arguments, and relays status taps to the hosting activity. newInstance stores the list in the
 * argument Bundle. onCreate reads it back, onViewCreated hands it to TasksStatusesListAdapter, and
 * updateData later swaps it in both the field and the adapter. The activity becomes the listener
 * in onAttach only when it implements TaskStatusClickListener.
 */
package com.veltevex.messaging.presentation.TaskActivity.TasksStatusesFragment

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.veltevex.messaging.R
import com.veltevex.messaging.data.entities.TaskListItem
import com.veltevex.messaging.data.entities.TaskStatus
import java.io.Serializable

class TasksStatusesFragment : Fragment() {

    private var adapter: TasksStatusesListAdapter? = null
    private var taskStatusClickListener: TaskStatusClickListener? = null
    /**
     * Starts empty, so the adapter has a list even when there are no arguments or the cast fails.
     */
    private var data: List<TaskListItem> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        if(arguments != null){
            try {
                // If the cast throws a ClassCastException, the error is only logged and data keeps
                // its previous value.
                data = arguments?.getSerializable(DATA_LIST) as MutableList<TaskListItem>
            } catch (error: ClassCastException){
                Log.d("TASKS LIST", error.message.toString())
            }
        }
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_tasks_statuses, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adapter = TasksStatusesListAdapter(
            requireContext(),
            data,
            this::onTaskStatusClicked
        )
        val list = requireView().findViewById<RecyclerView>(R.id.rv_statuses)
        list.adapter = adapter
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // If the activity does not implement the interface, the listener stays null and the safe
        // call in onTaskStatusClicked does nothing.
        if(requireActivity() is TaskStatusClickListener){
            taskStatusClickListener = requireActivity() as TaskStatusClickListener
        }
    }

    private fun onTaskStatusClicked(status: TaskStatus, tasks: List<TaskListItem>){
        taskStatusClickListener?.onStatusClicked(status, tasks)
    }

    /**
     * Keeps the field in sync, so a view created later starts from the newest list. Before
     * onViewCreated the adapter is null, and only the field changes.
     */
    fun updateData(data: List<TaskListItem>){
        this.data = data
        adapter?.updateData(data)
    }

    companion object {
        private const val DATA_LIST = "data_list"

        fun newInstance(data: List<TaskListItem>): TasksStatusesFragment {
            val fragment = TasksStatusesFragment()
            val args = Bundle()
            // The list is cast to Serializable to fit putSerializable; the cast fails at runtime
            // for a list type that is not Serializable.
            args.putSerializable(DATA_LIST, data as Serializable)
            fragment.arguments = args
            return fragment
        }
    }
}
