/*
 * Shows the fixed status list in a dialog fragment and reports the chosen status id to a
 * StatusInteractionListener when Done is tapped. newInstance seeds the task's current status as
 * the selection, and the adapter draws it. Taps on rows come back through onTaskClicked, which
 * updates both the dialog's selection and the adapter's highlight. The selection is saved in
 * instance state and read back in onCreate. A recreated dialog takes its listener from the host
 * activity in onAttach.
 */
package com.veltevex.messaging.presentation.TaskDetailsActivity.StatusDialog

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.veltevex.messaging.R
import com.veltevex.messaging.data.entities.BaseIdName
import com.veltevex.messaging.data.entities.TaskDetailsItem
import com.veltevex.messaging.data.entities.TaskStatus
import com.veltevex.messaging.presentation.TaskActivity.TasksList.TaskClickListener

class StatusDialog : DialogFragment(), TaskClickListener {

    private lateinit var adapter: StatusesListAdapter

    /**
     * Holds a status id, not a list position; it starts as the task's status.
     */
    private var selectedItem: Int = 0

    /**
     * Set by newInstance; a dialog recreated by the system takes its host activity instead.
     */
    private lateinit var listener: StatusInteractionListener

    companion object {
        private const val SELECTED_ITEM = "selected_item"

        /**
         * Sets the row order of the dialog; each entry pairs a TaskStatus id with its label.
         */
        private val STATUSES = listOf(
            BaseIdName(TaskStatus.STATUS_ACCEPTED.id, "Accepted"),
            BaseIdName(TaskStatus.STATUS_IN_PROGRESS.id, "In Progress"),
            BaseIdName(TaskStatus.STATUS_PAUSED.id, "Paused"),
            BaseIdName(TaskStatus.STATUS_COMPLETED.id, "Complete"),
            BaseIdName(TaskStatus.STATUS_FAILED.id, "Failed")
        )

        fun newInstance(
            task: TaskDetailsItem,
            listener: StatusInteractionListener
        ): StatusDialog {
            val frag = StatusDialog()
            frag.selectedItem = task.status
            frag.listener = listener
            return frag
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Falls back to the activity only when newInstance did not already supply a listener, so
        // an explicit listener wins.
        if (!::listener.isInitialized && context is StatusInteractionListener) listener = context
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The choice survives the dialog being recreated, e.g. on rotation
        savedInstanceState?.let { selectedItem = it.getInt(SELECTED_ITEM, selectedItem) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(SELECTED_ITEM, selectedItem)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.status_dialog, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.statuses_list).layoutManager =
            LinearLayoutManager(activity)
        // Gets the current selection so the right row is highlighted on first draw and after
        // recreation.
        adapter = StatusesListAdapter(STATUSES, selectedItem, this)
        requireView().findViewById<RecyclerView>(R.id.statuses_list).adapter = adapter

        requireView().findViewById<RelativeLayout>(R.id.status_done_button)
            .setOnClickListener {
                // Reports the task's original status if no row was tapped.
                listener.onStatusChange(selectedItem)
                dismiss()
            }
    }

    /**
     * Receives the status id of the tapped row from the adapter; the dialog stays open until Done
     * is tapped.
     */
    override fun onTaskClicked(selectedItem: Int) {
        this.selectedItem = selectedItem
        adapter.updateSelected(selectedItem)
    }
}
