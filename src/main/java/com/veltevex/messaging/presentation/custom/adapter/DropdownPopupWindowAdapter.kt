/*
 * Shows a list of items of any type as rows of text, each built by mapItem in the user_email_item
 * layout, and passes the tapped item to onItemSelected.
 */
package com.veltevex.messaging.presentation.custom.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.veltevex.messaging.R

class DropdownPopupWindowAdapter<T>(
    private val data: List<T>,
    private val mapItem: (T) -> String,
    private val onItemSelected: (T) -> Unit
) : RecyclerView.Adapter<DropdownPopupWindowAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun getItemCount() = data.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // The row is inflated with attachToRoot false because RecyclerView attaches it itself.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.user_email_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        with(holder.itemView) {
            findViewById<TextView>(R.id.tv_item_name).text = mapItem(data[position])
            // The listener captures this bind's position, so a tap reports the item that was at
            // that index when the row was bound.
            setOnClickListener {
                onItemSelected(data[position])
            }
        }
    }
}
