/*
 * Shows task notes in a RecyclerView, with each note's author initial, name, text and reformatted
 * date. The adapter keeps its own list, which updateNotes replaces in full, and passes edit and
 * delete taps to the listener given at construction. Edit and delete controls, and the alternate
 * avatar background, appear only for notes marked editable.
 */
package com.veltevex.messaging.presentation.TaskNotesActivity.NotesList

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.veltevex.messaging.R
import com.veltevex.messaging.data.entities.TaskNote
import com.veltevex.messaging.utils.Utils

class NotesListAdapter(private val listener: NoteItemInteractionListener) : RecyclerView.Adapter<NotesListAdapter.ViewHolder>() {
    private val notes = mutableListOf<TaskNote>()

    /**
     * Copies the elements into the adapter's own list, so later changes to the caller's list have
     * no effect until the next call. notifyDataSetChanged then rebinds every row.
     */
    fun updateNotes(notes: List<TaskNote>) {
        this.notes.clear()
        this.notes.addAll(notes)
        notifyDataSetChanged()
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.note_list_item, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return notes.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = notes[position]
        // An empty username makes username[0] throw, so every note is expected to have a non-empty
        // name.
        holder.avatarLetter.text = item.username[0].toString()
        holder.username.text = item.username
        holder.text.text = item.text
        // The stored timestamp is parsed with the first pattern and shown with the day-first
        // second pattern.
        holder.date.text = Utils.convertTimeToLocal(
            item.date,
            "yyyy-MM-dd'T'HH:mm:ss",
            "dd-MM-yyyy HH:mm:ss"
        )
        // Listeners are set again on each bind because holders are recycled; each lambda captures
        // this row's note, so a tap reports that note's text and id.
        holder.editButton.setOnClickListener {
            listener.onEdit(item.text, item.id)
        }
        holder.removeButton.setOnClickListener {
            listener.onDelete(item.id)
        }
        // Both branches set visibility because a recycled holder may still show the previous
        // note's buttons or background.
        if (item.isEditable) {
            holder.removeButton.visibility = View.VISIBLE
            holder.editButton.visibility = View.VISIBLE
        } else {
            holder.removeButton.visibility = View.GONE
            holder.editButton.visibility = View.GONE
        }
        if (item.isEditable) {
            holder.avatarContainer.background = holder.itemView.resources.getDrawable(R.drawable.my_user_avatar_background)
        } else {
            holder.avatarContainer.background = holder.itemView.resources.getDrawable(R.drawable.user_avatar_background)
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatarLetter: TextView = itemView.findViewById(R.id.note_avatar_text)
        val username: TextView = itemView.findViewById(R.id.note_username)
        val date: TextView = itemView.findViewById(R.id.note_date)
        val text: TextView = itemView.findViewById(R.id.note_text)
        val editButton: ImageView = itemView.findViewById(R.id.edit_note)
        val removeButton: ImageView = itemView.findViewById(R.id.remove_note)
        val avatarContainer: RelativeLayout = itemView.findViewById(R.id.note_user_avatar_container)
    }
}
