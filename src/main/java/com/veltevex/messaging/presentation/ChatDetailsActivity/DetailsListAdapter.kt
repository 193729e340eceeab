/*
 * Shows a list of (id, title) pairs as rows with a one-letter avatar and the title. Tapping a row
 * passes its id to onItemClicked, which does nothing unless the caller supplies a function.
 */
package com.veltevex.messaging.presentation.ChatDetailsActivity

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.veltevex.messaging.R

class DetailsListAdapter(
    private val items: List<Pair<Int, String>>,
    private val onItemClicked: (Int) -> kotlin.Unit = {}
) :
    RecyclerView.Adapter<DetailsListAdapter.ViewHolder>() {

    // Pairs each string with id 0, so ["ann", "bo"] becomes [(0, "ann"), (0, "bo")] and clicks
    // cannot tell these rows apart.
    constructor(data: List<String>) : this(data.map { Pair(0, it) })

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val avatarText: TextView = view.findViewById(R.id.details_list_item_avatar_text)
        val title: TextView = view.findViewById(R.id.details_list_item_title)
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.chat_details_item_layout, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        // An empty title clears the avatar text, so a recycled row never shows the previous
        // item's letter.
        holder.avatarText.text = item.second.firstOrNull()?.uppercaseChar()?.toString()
        holder.title.text = item.second
        // The listener is set again on every bind, so a recycled row reports the id of the item it
        // currently shows.
        holder.itemView.setOnClickListener {
            onItemClicked(item.first)
        }

    }
}
