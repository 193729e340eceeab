/*
 * Shows and edits the notes of one task, whose id and name arrive as the TASK_ID and TASK_NAME
 * intent extras. fetchData observes the view model's notes for that task and hands each emitted
 * list to the adapter. The send button either posts a new note or edits an existing one. The
 * adapter calls back through onEdit and onDelete. onEdit puts the note text into the input and
 * stores its id in noteForEditId, which switches the next send into edit mode.
 */
package com.veltevex.messaging.presentation.TaskNotesActivity

import android.app.AlertDialog
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView

import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.veltevex.messaging.R
import com.veltevex.messaging.presentation.BaseActivity.BaseActivity
import com.veltevex.messaging.presentation.BaseActivity.BaseActivityViewModel
import com.veltevex.messaging.presentation.BaseActivity.viewModelFactory.ViewModelFactory
import com.veltevex.messaging.presentation.TaskNotesActivity.NotesList.NoteItemInteractionListener
import com.veltevex.messaging.presentation.TaskNotesActivity.NotesList.NotesListAdapter

class TaskNotesActivity : BaseActivity(), NoteItemInteractionListener {

    private val taskNotesViewModel by viewModels<TaskNotesActivityViewModel> { ViewModelFactory() }
    /**
     * Zero means the next send posts a new note; any other value is the id of the note being
     * edited.
     */
    private var noteForEditId: Int = 0
    private lateinit var adapter: NotesListAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        // Layout, adapter and send handler are ready before super.onCreate runs, so the overrides
        // below can use them if the base class calls them from there.
        setContentView(R.layout.activity_task_notes)
        initList()
        initView()
        super.onCreate(savedInstanceState)
    }

    private fun initView() {
        findViewById<ImageButton>(R.id.ic_note_send).setOnClickListener {
            if (findViewById<EditText>(R.id.note_input).text.toString().isNotBlank()) {
                if (noteForEditId != 0) {
                    taskNotesViewModel.editNote(
                        findViewById<EditText>(R.id.note_input).text.toString(),
                        noteForEditId,
                        getTaskIdParam()
                    )
                    // Returns to new-note mode after a single edit is sent.
                    noteForEditId = 0
                } else {
                    taskNotesViewModel.postNote(
                        findViewById<EditText>(R.id.note_input).text.toString(),
                        getTaskIdParam()
                    )
                }
                // The input is cleared only after a non-blank send.
                findViewById<EditText>(R.id.note_input).text.clear()
            } else {
                // A blank send cancels edit mode without sending anything.
                noteForEditId = 0
            }
        }
    }

    private fun initList() {
        adapter = NotesListAdapter(this)
        findViewById<RecyclerView>(R.id.notes_list).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.notes_list).adapter = adapter
    }

    override fun onEdit(text: String, noteForEditId: Int) {
        findViewById<EditText>(R.id.note_input).setText(text, TextView.BufferType.EDITABLE)
        this.noteForEditId = noteForEditId
    }

    override fun onDelete(id: Int) {
        // The note is deleted only after the Yes button confirms.
        AlertDialog.Builder(this)
            .setMessage("Do you want to delete note?")
            .setNegativeButton("Cancel") { dialog, _ ->
                dialog.dismiss()
            }
            .setPositiveButton("Yes") { dialog, _ ->
                taskNotesViewModel.deleteNote(id, getTaskIdParam())
                dialog.dismiss()
            }
            .create()
            .show()
    }

    override fun initToolbar() {
        findViewById<TextView>(R.id.task_related_title).text =
            getString(R.string.task_notes, getTaskNameParam())
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        super.initToolbar()
    }

    override fun fetchData() {
        taskNotesViewModel.getTaskNotes(getTaskIdParam()).observe(this) {
            adapter.updateNotes(it)
        }
    }

    override fun hideLoading() {
        findViewById<ConstraintLayout>(R.id.loading).visibility = View.GONE
    }

    override fun showLoading() {
        findViewById<ConstraintLayout>(R.id.loading).visibility = View.VISIBLE
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every menu item is reported as handled; only Home does anything, which is to go back.
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> true
        }
    }

    override fun getViewModel(): BaseActivityViewModel = taskNotesViewModel

    private fun getTaskIdParam(): Int {
        intent?.let {
            // Yields 0 when the extra is missing.
            return it.getIntExtra("TASK_ID", 0)
        }
        return 0
    }

    private fun getTaskNameParam(): String {
        intent?.let {
            // The TASK_NAME extra is required here; a missing extra throws NullPointerException.
            return it.getStringExtra("TASK_NAME")!!
        }
        return ""
    }

}
