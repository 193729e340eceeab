/*
 * Shows a task's related shapes and attachments, loaded through the view model with the task id
 * taken from the launching intent. fetchData observes the view model's result and builds both
 * lists. Picking a shape finishes the activity and returns the picked value to the caller. Tapping
 * an attachment queues a system download into the public Downloads folder. The loading indicator,
 * toolbar and data fetch are BaseActivity overrides.
 */
package com.veltevex.messaging.presentation.TaskRelatedObjectsActivity

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.veltevex.messaging.R
import com.veltevex.messaging.data.entities.Attachment
import com.veltevex.messaging.data.entities.TaskRelatedObjects
import com.veltevex.messaging.presentation.BaseActivity.BaseActivity
import com.veltevex.messaging.presentation.BaseActivity.BaseActivityViewModel
import com.veltevex.messaging.presentation.BaseActivity.viewModelFactory.ViewModelFactory
import com.veltevex.messaging.presentation.ChatDetailsActivity.DetailsListAdapter

class TaskRelatedObjectsActivity : BaseActivity(), AttachmentsInteractionListener {
    private val viewModel: TaskRelatedObjectsActivityViewModel by viewModels {
        ViewModelFactory()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_task_related_objects)
    }

    override fun onAttachmentClick(attachment: Attachment) {
        Toast.makeText(
            this,
            "Downloading ${attachment.name}",
            Toast.LENGTH_SHORT
        ).show()
        // The attachment's name is used as both the download title and the file name in the public
        // Downloads folder. The notification stays visible after the download completes.
        val request = DownloadManager.Request(Uri.parse(attachment.url))
        request.setTitle(attachment.name)
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        request.setDestinationInExternalPublicDir(
            Environment.DIRECTORY_DOWNLOADS,
            attachment.name
        )
        // enqueue only queues the request. Progress and completion appear in the system
        // notification and are not tracked here.
        val manager: DownloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        manager.enqueue(request)
    }

    /**
     * Returns true for every item, so all menu items count as handled even though only the up
     * button does anything.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
            }
        }
        return true
    }

    override fun getViewModel(): BaseActivityViewModel {
        return viewModel
    }

    override fun fetchData() {
        viewModel.getRelatedObjects(getTaskIdParam()).observe(
            this
        ) {
            initLists(it)
        }
    }

    private fun getTaskIdParam(): Int {
        // Falls back to 0 when the intent or the TASK_ID extra is missing.
        return intent?.getIntExtra("TASK_ID", 0) ?: 0
    }

    private fun getTaskNameParam(): String {
        val intent = intent ?: return ""
        // A null intent gives an empty name, but a missing TASK_NAME extra makes the !! throw.
        return intent.getStringExtra("TASK_NAME")!!
    }

    override fun hideLoading() {
        findViewById<ConstraintLayout>(R.id.loading).visibility = View.GONE
    }

    override fun showLoading() {
        findViewById<ConstraintLayout>(R.id.loading).visibility = View.VISIBLE
    }

    private fun initLists(details: TaskRelatedObjects) {
        findViewById<RecyclerView>(R.id.shapes_list).layoutManager = LinearLayoutManager(this)
        // Shapes are passed as id-to-name pairs. The value the callback receives goes back under
        // EXTRA_SHAPE with result code RELATED_SHAPE_RESULT, and then the screen closes.
        findViewById<RecyclerView>(R.id.shapes_list).adapter = DetailsListAdapter(
            details.shapes.map {
                it.id to it.name
            }
        ) {
            val returnIntent = Intent()
            returnIntent.putExtra(EXTRA_SHAPE, it)
            setResult(RELATED_SHAPE_RESULT, returnIntent)
            finish()
        }
        findViewById<RecyclerView>(R.id.attachments_list).layoutManager = LinearLayoutManager(this)
        // The activity itself is the listener, so taps reach onAttachmentClick.
        findViewById<RecyclerView>(R.id.attachments_list).adapter = AttachmentsListAdapter(
            details.attachments,
            this
        )
    }

    override fun initToolbar() {
        // Sets the title from the TASK_NAME extra before registering the toolbar and running the
        // base setup.
        findViewById<TextView>(R.id.task_related_title).text = getString(R.string.related_objects, getTaskNameParam())
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        super.initToolbar()
    }
}
