/*
 * Builds the compose screen and turns its inputs into a ChatCreate request for ComposeViewModel.
 * onCreate wires observers for the pickable lists, attachments, loading, validation errors and the
 * send result, then sets up the more-options toggle, the attachment picker and the send button. A
 * tap on send first asks the fused location provider for the last known position, and the request
 * goes out only when that task completes. Picked files arrive through onActivityResult and are
 * handed to the model. The expanded state and the list data live in the view model, so they
 * survive a configuration change.
 */
package com.veltevex.messaging.presentation.ComposeActivity

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import com.google.android.gms.location.LocationServices
import com.veltevex.messaging.R
import com.veltevex.messaging.presentation.BaseActivity.BaseActivity
import com.veltevex.messaging.presentation.BaseActivity.BaseActivityViewModel
import com.veltevex.messaging.presentation.BaseActivity.viewModelFactory.ViewModelFactory
import com.veltevex.messaging.presentation.custom.DropdownMultiPicker
import com.veltevex.messaging.presentation.custom.extended.DropDownPickerFlowLayout
import com.veltevex.messaging.presentation.enitites.ChatCreate
import com.veltevex.messaging.utils.CachedDocumentsUtil
import java.io.File

/**
 * Writes a new chat: recipients, related users, shapes and tasks picked from the project's lists
 * (a task passed as "TASK_ID" comes preselected), a subject, a message and attachments.
 */
class ComposeActivity : BaseActivity() {
    /**
     * Created through ViewModelFactory; getViewModel hands this same instance to BaseActivity.
     */
    val model: ComposeViewModel by viewModels { ViewModelFactory() }
    /**
     * The picker whose dropdown was last opened, or null before any picker has been tapped.
     */
    private var selectedMultiPicker: DropdownMultiPicker? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_compose)
        model.usersList.observe(this, ToUsersObserver(this))
        model.shapesList.observe(this, ShapesObserver(this))
        model.tasksList.observe(this, TasksObserver(this))
        // Each change rebuilds the adapter from the whole file list; a remove tap only asks the
        // model, and the shorter list comes back through this observer.
        model.attachments.observe(this) { files ->
            findViewById<DropDownPickerFlowLayout>(R.id.attachments).apply {
                adapter = Adapter(files, removableItems = true, mapItem = { file -> file.name },
                    onItemRemoveClick = { file -> model.removeAttachment(file) })
            }
        }
        model.listenForLoading().observe(this) { loading ->
            findViewById<ProgressBar>(R.id.progressBar).visibility = if (loading) View.VISIBLE else View.GONE
        }
        model.listenForErrors().observe(this) { error ->
            Toast.makeText(this, when (error) {
                ChatCreate.RECIVERS_ERROR -> R.string.error_receivers
                ChatCreate.SUBJECT_ERROR -> R.string.error_subject
                else -> R.string.error_message
            }, Toast.LENGTH_LONG).show()
        }
        // The pair is destructured into sent and text; the text is shown in both cases, and the
        // screen closes only when sent is true.
        model.chatCallResult.observe(this) { (sent, text) ->
            Toast.makeText(this, text, Toast.LENGTH_LONG).show()
            if (sent) finish()
        }
        // Applied once before the listener is set, so after a rotation the layout matches the
        // state kept in the model.
        showMoreOptions()
        findViewById<TextView>(R.id.more_options).setOnClickListener {
            model.isMoreOptionsExpanded = !model.isMoreOptionsExpanded
            showMoreOptions()
        }
        findViewById<ImageButton>(R.id.add_attachment).setOnClickListener {
            FilePickerFragment().show(supportFragmentManager, "FILE_PICKER_DIALOG")
        }
        findViewById<Button>(R.id.send).setOnClickListener { send() }
    }

    private fun showMoreOptions() {
        findViewById<LinearLayout>(R.id.more_options_layout).visibility =
            if (model.isMoreOptionsExpanded) View.VISIBLE else View.GONE
    }

    /**
     * The picker just tapped opens its list; the one open before closes.
     */
    fun setNewSelectedMultiPicker(picker: DropdownMultiPicker) {
        // Tapping the already open picker leaves it open; tapping another one closes the previous
        // dropdown first.
        if (selectedMultiPicker != picker) selectedMultiPicker?.hideDropdownMenu()
        selectedMultiPicker = picker
    }

    private fun send() {
        // A failed task and a successful task with no position both end with location as null, so
        // the request carries 0.0, 0.0.
        LocationServices.getFusedLocationProviderClient(this).lastLocation.addOnCompleteListener { task ->
            val location = if (task.isSuccessful) task.result else null
            model.createChat(ChatCreate(
                findViewById<EditText>(R.id.subject_input).text.toString(),
                0, // the mapper sends no project: the server knows it from the session
                findViewById<EditText>(R.id.message_input).text.toString(),
                findViewById<DropdownMultiPicker>(R.id.users_to_dropdown).getResultMapped(),
                findViewById<DropdownMultiPicker>(R.id.users_related_dropdown).getResultMapped(),
                findViewById<DropdownMultiPicker>(R.id.shapes_dropdown).getResultMapped(),
                findViewById<DropdownMultiPicker>(R.id.tasks_dropdown).getResultMapped(),
                false,
                location?.latitude ?: 0.0,
                location?.longitude ?: 0.0
            ))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick leaves the attachments unchanged.
        if (resultCode != RESULT_OK) return
        // A camera capture uses the returned URI's path as it is; any other request passes the URI
        // to CachedDocumentsUtil.handleUri. A null path adds nothing.
        val path = if (requestCode == CAPTURE_IMAGE_REQUEST) data?.data?.path
        else data?.data?.let { CachedDocumentsUtil.handleUri(this, it) }
        path?.let { model.updateAttachments(arrayListOf(File(it))) }
    }

    override fun initToolbar() {
        setSupportActionBar(findViewById(R.id.toolbar))
        super.initToolbar()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Returns true for every item, so each one counts as handled, but only the home arrow
        // closes the screen.
        if (item.itemId == android.R.id.home) finish()
        return true
    }

    override fun getViewModel(): BaseActivityViewModel = model
}
