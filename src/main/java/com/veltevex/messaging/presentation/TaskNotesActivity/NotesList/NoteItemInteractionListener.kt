/*
 * Receives edit and delete taps from note rows, keyed by note id.
 */
package com.veltevex.messaging.presentation.TaskNotesActivity.NotesList

interface NoteItemInteractionListener {
    fun onEdit(text: String, id: Int)
    fun onDelete(id: Int)
}
