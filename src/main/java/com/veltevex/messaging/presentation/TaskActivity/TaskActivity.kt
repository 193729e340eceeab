/*
 * Shows tasks grouped by status, and lets the user open a status page, search tasks and open a
 * task's details. Each onResume fetches tasks, and the tasks observer then creates or refreshes
 * the status fragment and the current page. When launched with a TASK_ID extra, it opens that
 * task's status page and details directly. Back presses leave search first, then pop status pages,
 * then close the screen.
 */
package com.veltevex.messaging.presentation.TaskActivity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.veltevex.messaging.R
import com.veltevex.messaging.data.entities.TaskListItem
import com.veltevex.messaging.data.entities.TaskStatus
import com.veltevex.messaging.presentation.BaseActivity.BaseActivity
import com.veltevex.messaging.presentation.BaseActivity.BaseActivityViewModel
import com.veltevex.messaging.presentation.BaseActivity.viewModelFactory.ViewModelFactory
import com.veltevex.messaging.presentation.TaskActivity.TasksList.TaskClickListener
import com.veltevex.messaging.presentation.TaskActivity.TasksList.TasksListAdapter
import com.veltevex.messaging.presentation.TaskActivity.TasksStatusesFragment.TaskStatusClickListener
import com.veltevex.messaging.presentation.TaskActivity.TasksStatusesFragment.TasksStatusesFragment
import com.veltevex.messaging.presentation.TaskActivity.TasksViewPager.TaskListPageFragment
import com.veltevex.messaging.presentation.TaskDetailsActivity.TaskDetailsActivity
import com.veltevex.messaging.presentation.TaskRelatedObjectsActivity.RELATED_SHAPE_RESULT

class TaskActivity : BaseActivity(), TaskClickListener, TaskStatusClickListener {

    override fun getViewModel(): BaseActivityViewModel = taskViewModel

    private val taskViewModel: TaskActivityViewModel by viewModels { ViewModelFactory() }
    private lateinit var adapter: TasksListAdapter
    private var statusesFragment: TasksStatusesFragment? = null
    private var tasksFragment: TaskListPageFragment? = null
    /**
     * True while the search input and result list replace the title and fragment container; only
     * toggleSearch flips it.
     */
    private var searchShown = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_task)
        setSupportActionBar(findViewById(R.id.toolbar))
        initList()
        observeData()
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, including after returning from details, so each return
        // refreshes the lists and fires the tasks observer again.
        taskViewModel.fetchTasks()
    }

    private fun observeData() {
        taskViewModel.tasks.observe(this) { tasks ->
            val selectedTaskId = intent.getIntExtra(TASK_ID, -1).takeIf { it != -1 }
            // This runs on every emission, so the status fragment is committed before any status
            // page is stacked on it.
            initStatusList(tasks)
            if (selectedTaskId == null) {
                tasksFragment?.updateData(tasks)
                return@observe
            }
            // If the task is not in the list, or its status id is unknown, the extra is kept and
            // the next emission tries again.
            val task = tasks.find { it.id == selectedTaskId } ?: return@observe
            val status = TaskStatus.getStatusById(task.status) ?: return@observe
            // The status page opens before details, so backing out of details lands on that
            // status's list.
            onStatusClicked(status, tasks)
            onTaskClicked(selectedTaskId)
            // Removing the extra stops the refetch in onResume from reopening the same task after
            // the user returns.
            intent.removeExtra(TASK_ID)
        }
        taskViewModel.searchTasks.observe(this) {
            adapter.setItems(it)
        }
    }

    override fun hideLoading() {
        findViewById<FrameLayout>(R.id.loading).visibility = View.GONE
    }

    override fun showLoading() {
        findViewById<FrameLayout>(R.id.loading).visibility = View.VISIBLE
    }

    private fun initStatusList(tasks: List<TaskListItem>) {
        // The first emission creates the fragment with the tasks, and later emissions only pass
        // new data to it.
        if (statusesFragment == null) {
            statusesFragment = TasksStatusesFragment.newInstance(tasks)
            val transaction = supportFragmentManager.beginTransaction()
            transaction.replace(findViewById<FrameLayout>(R.id.fragment_container).id, statusesFragment!!)
            // commitAllowingStateLoss lets this commit from an observer callback after state has
            // been saved; the change may then not survive recreation.
            transaction.commitAllowingStateLoss()
        } else {
            statusesFragment!!.updateData(tasks)
        }
    }

    private fun initList() {
        adapter = TasksListAdapter(::onTaskClicked)
        findViewById<RecyclerView>(R.id.tasks_list).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.tasks_list).adapter = adapter
    }

    override fun initToolbar() {
        setSupportActionBar(findViewById(R.id.toolbar))
        super.initToolbar()
        findViewById<ImageView>(R.id.toolbar_search_ic).setOnClickListener { toggleSearch() }
        initSearch()
    }

    private fun initSearch() {
        findViewById<EditText>(R.id.search_input).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}
            override fun onTextChanged(text: CharSequence, start: Int, before: Int, count: Int) {
                // Every keystroke sends the whole current text to the view model as the new query.
                taskViewModel.search(text.toString())
            }
        })
    }

    private fun toggleSearch() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Opening search hides the title and status fragments and shows the result list; the
        // keyboard is requested only if the input actually gained focus.
        if (!searchShown) {
            findViewById<TextView>(R.id.tasks_title).visibility = View.GONE
            findViewById<EditText>(R.id.search_input).visibility = View.VISIBLE
            if (findViewById<EditText>(R.id.search_input).requestFocus()) {
                imm.showSoftInput(findViewById<EditText>(R.id.search_input), InputMethodManager.SHOW_IMPLICIT)
            }
            findViewById<RecyclerView>(R.id.tasks_list).visibility = View.VISIBLE
            findViewById<FrameLayout>(R.id.fragment_container).visibility = View.GONE
            searchShown = true
        } else {
            findViewById<TextView>(R.id.tasks_title).visibility = View.VISIBLE
            findViewById<EditText>(R.id.search_input).visibility = View.GONE
            findViewById<EditText>(R.id.search_input).clearFocus()
            findViewById<EditText>(R.id.search_input).text.clear()
            findViewById<RecyclerView>(R.id.tasks_list).visibility = View.GONE
            findViewById<FrameLayout>(R.id.fragment_container).visibility = View.VISIBLE
            imm.hideSoftInputFromWindow(findViewById<EditText>(R.id.search_input).windowToken, 0)
            searchShown = false
            // An empty query is sent explicitly, so the view model's search resets even if
            // clearing the text fired no change.
            taskViewModel.search("")
        }
    }

    override fun onPause() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // currentFocus is null when nothing has focus; hiding the keyboard keeps it from lingering
        // over the next screen.
        imm.hideSoftInputFromWindow(currentFocus?.windowToken, 0)
        super.onPause()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar home button uses the same step-by-step back logic, and every menu item is
        // reported as handled.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return true
    }

    override fun onBackPressed() {
        if (searchShown) {
            toggleSearch()
        } else if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
            findViewById<TextView>(R.id.tasks_title).text = getString(R.string.tasks_categories)
        } else {
            super.onBackPressed()
        }
    }

    override fun onTaskClicked(taskId: Int) {
        val intent = Intent(this, TaskDetailsActivity::class.java)
        intent.putExtra("TASK_ID", taskId)
        // Details is started for a result, so a RELATED_SHAPE_RESULT coming back can also close
        // this screen.
        startActivityForResult(intent, TASK_ACTIVITY)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The related shape result is passed up to this activity's caller and this screen closes as well.
        if (resultCode == RELATED_SHAPE_RESULT) {
            setResult(resultCode, data)
            finish()
        }
    }

    override fun onStatusClicked(status: TaskStatus, tasks: List<TaskListItem>) {
        findViewById<TextView>(R.id.tasks_title).text = getString(status.nameRes)
        // The page gets the whole list plus the status, and reassigning tasksFragment means later
        // refreshes reach only the newest page.
        tasksFragment = TaskListPageFragment.newInstance(tasks, status)
        val transaction = supportFragmentManager.beginTransaction()
        transaction.setCustomAnimations(
            R.anim.slide_in_rtl,
            R.anim.slide_out_ltr,
            R.anim.slide_in_rtl,
            R.anim.slide_out_ltr)
        // Using add rather than replace keeps the status fragment underneath, so popping shows it
        // again as it was.
        transaction.add(findViewById<FrameLayout>(R.id.fragment_container).id, tasksFragment!!)
        transaction.addToBackStack("open_tasks")
        transaction.commitAllowingStateLoss()
    }

}
