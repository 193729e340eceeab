/*
 * Shows one task loaded by id and lets the user change its status, accept it, write a message
 * about it, open its notes or related objects, and move to its parent task. fetchData observes the
 * view model's details for currentTaskId; each non-null result goes through initData, which fills
 * the views and finally sets task, and then through initMenu, which fits the menu and the accept
 * button to the status. Actions that need task check that it is initialized first. A
 * RELATED_SHAPE_RESULT from the related objects screen is passed back to this screen's caller, and
 * the screen closes.
 */
package com.veltevex.messaging.presentation.TaskDetailsActivity

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import androidx.activity.viewModels
import androidx.constraintlayout.widget.ConstraintLayout

import com.veltevex.messaging.R
import com.veltevex.messaging.data.entities.TaskDetailsItem
import com.veltevex.messaging.data.entities.TaskStatus
import com.veltevex.messaging.presentation.BaseActivity.BaseActivity
import com.veltevex.messaging.presentation.BaseActivity.BaseActivityViewModel
import com.veltevex.messaging.presentation.BaseActivity.viewModelFactory.ViewModelFactory
import com.veltevex.messaging.presentation.ComposeActivity.ComposeActivity
import com.veltevex.messaging.presentation.TaskDetailsActivity.OverdueReasonDialog.OverdueReasonDialog
import com.veltevex.messaging.presentation.TaskDetailsActivity.StatusDialog.StatusDialog
import com.veltevex.messaging.presentation.TaskDetailsActivity.StatusDialog.StatusInteractionListener
import com.veltevex.messaging.presentation.TaskNotesActivity.TaskNotesActivity
import com.veltevex.messaging.presentation.TaskRelatedObjectsActivity.TaskRelatedObjectsActivity
import com.veltevex.messaging.presentation.TaskRelatedObjectsActivity.RELATED_SHAPE_RESULT
import com.veltevex.messaging.utils.Utils
import com.google.android.material.floatingactionbutton.FloatingActionButton

class TaskDetailsActivity : BaseActivity(), StatusInteractionListener {
    /**
     * Starts as the intent's TASK_ID, or 0 if that extra is absent, and is replaced by the parent
     * id when the parent link is tapped.
     */
    private var currentTaskId: Int = 0
    private lateinit var task: TaskDetailsItem
    /**
     * The same instance is handed to BaseActivity through getViewModel.
     */
    private val taskViewModel: TaskDetailsActivityViewModel by viewModels {
        ViewModelFactory()
    }

    /**
     * Kept so initMenu can change the menu once details arrive; while it is null, those menu
     * changes are skipped.
     */
    private var optionsMenu: Menu? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        currentTaskId = getTaskIdParam()
        setContentView(R.layout.activity_task_details)
        initFab()
    }

    private fun initFab() {
        findViewById<FloatingActionButton>(R.id.compose_fab).setOnClickListener {
            // Nothing to refer to until the task has loaded
            if (!::task.isInitialized) return@setOnClickListener
            val intent = Intent(this, ComposeActivity::class.java)
            intent.putExtra("TASK_ID", task.id)
            startActivity(intent)
        }
    }

    override fun fetchData() {
        // Null emissions are ignored, so the screen keeps whatever it last showed.
        taskViewModel.getTaskDetails(currentTaskId).observe(this) { details ->
            if (details != null) {
                initData(details)
                initMenu(details)
            }
        }
    }

    override fun getViewModel(): BaseActivityViewModel {
        return taskViewModel
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The task's own actions wait until it has loaded
        if (!::task.isInitialized && item.itemId != android.R.id.home) return true
        when (item.itemId) {
            android.R.id.home -> onBackPressed()

            R.id.change_status -> {
                openStatusDialog()
            }

            R.id.related_objects -> {
                openRelatedObjectsScreen()
            }
            R.id.task_notes -> {
                openTaskNotesScreen()
            }
        }
        // Returning true marks every selected item as handled, including ones not listed above.
        return true
    }

    /**
     * with(task) makes id and name the task's own; the Intent needs this@TaskDetailsActivity
     * because plain this is the task here.
     */
    private fun openTaskNotesScreen() = with(task) {
        val intent = Intent(this@TaskDetailsActivity, TaskNotesActivity::class.java).apply {
            putExtra("TASK_ID", id)
            putExtra("TASK_NAME", name)
        }
        startActivity(intent)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        if (menu != null) {
            menuInflater.inflate(R.menu.task_details_menu, menu)
            optionsMenu = menu
        }
        return true
    }

    /**
     * Called back by StatusDialog; changeStatus updates both the view model and the local copy of
     * the status.
     */
    override fun onStatusChange(statusId: Int) {
        val changeStatus: () -> Unit = {
            taskViewModel.changeTaskStatus(task.id, statusId)
            task.status = statusId
        }
        // Completing an overdue task asks for the overdue reason before the status is changed
        if ((TaskStatus.getStatusById(statusId) == TaskStatus.STATUS_COMPLETED)
            && taskViewModel.isTaskOverdue()
        ) {
            // The reason, if one is emitted, is stored in the view model. Because the status
            // change runs on dismiss, it happens whether or not a reason was given.
            OverdueReasonDialog(this).also { dialog ->
                dialog.overdueReasonData.observe(this) {
                    taskViewModel.setOverdueReason(it)
                }
                dialog.setOnDismissListener {
                    changeStatus.invoke()
                }

            }.show()
        } else {
            changeStatus.invoke()
        }
    }


    private fun initMenu(taskDetailsItem: TaskDetailsItem) {
        // Assigned: change_status is removed and the accept button is shown. Complete-confirmed:
        // change_status is removed and the button is hidden. Any other status clears and
        // re-inflates the menu, so an item removed for an earlier task, for example before moving
        // to its parent, comes back.
        if (taskDetailsItem.status == TaskStatus.STATUS_ASSIGNED.id) {
            optionsMenu?.apply {
                removeItem(R.id.change_status)
            }
            findViewById<TextView>(R.id.accept).visibility = View.VISIBLE
            findViewById<TextView>(R.id.accept).setOnClickListener {
                // Uses the id captured from these details, not task.
                taskViewModel.changeTaskStatus(taskDetailsItem.id, TaskStatus.STATUS_ACCEPTED.id)
            }
        } else if (taskDetailsItem.status == TaskStatus.STATUS_COMPLETE_CONFIRMED.id) {
            optionsMenu?.apply {
                removeItem(R.id.change_status)
            }
            findViewById<TextView>(R.id.accept).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.accept).visibility = View.GONE
            optionsMenu?.clear()
            // Re-inflates the full menu into the same Menu object; optionsMenu is reassigned to
            // it.
            onCreateOptionsMenu(optionsMenu)
        }
    }

    private fun initData(details: TaskDetailsItem) {
        findViewById<TextView>(R.id.text_parent_task).text =
            getString(R.string.parent_task_title, details.parentTaskName)
        findViewById<TextView>(R.id.text_date_from).text =
            Utils.convertTimeToLocal(details.startDate, "MM/dd/yyyy HH:mm:ss")
        findViewById<TextView>(R.id.text_date_to).text =
            Utils.convertTimeToLocal(details.endDate, "MM/dd/yyyy HH:mm:ss")
        findViewById<TextView>(R.id.description_text).text = details.description
        findViewById<TextView>(R.id.task_details_title).text = details.name

        // A task without a parent ignores the tap. Otherwise the parent is loaded into this same
        // screen instead of a new one.
        findViewById<TextView>(R.id.text_parent_task).setOnClickListener {
            details.parentTaskId?.let {
                currentTaskId = it
                fetchData()
            }
        }

        findViewById<TextView>(R.id.text_user_created_by).text = details.createdBy
        // task is set last, after all the views show these details.
        task = details
    }

    private fun getTaskIdParam(): Int {
        return if (intent != null) {
            intent.getIntExtra("TASK_ID", 0)
        } else 0
    }

    override fun hideLoading() {
        findViewById<ConstraintLayout>(R.id.loading).visibility = View.GONE
    }

    override fun showLoading() {
        findViewById<ConstraintLayout>(R.id.loading).visibility = View.VISIBLE
    }

    private fun openRelatedObjectsScreen() {
        val intent = Intent(this, TaskRelatedObjectsActivity::class.java)
        intent.putExtra("TASK_ID", task.id)
        intent.putExtra("TASK_NAME", task.name)
        // onActivityResult checks only the result code, not this request code.
        startActivityForResult(intent, 222)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Pass the result on to the caller and close this screen
        if (resultCode == RELATED_SHAPE_RESULT) {
            setResult(resultCode, data)
            finish()
        }

    }

    private fun openStatusDialog() {
        // This activity is passed as the listener that receives the chosen status in
        // onStatusChange.
        StatusDialog.newInstance(task, this)
            .show(supportFragmentManager, "STATUSES_DIALOG")
    }

    override fun initToolbar() {
        // The layout's toolbar becomes the action bar before the base class's toolbar setup runs.
        setSupportActionBar(findViewById(R.id.toolbar))
        super.initToolbar()
    }
}
