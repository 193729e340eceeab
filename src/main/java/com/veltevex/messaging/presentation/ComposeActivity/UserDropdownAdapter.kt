/*
 * Supplies the suggestion rows for a multi-entry autocomplete field from a list of BaseIdName
 * entries, showing and returning each entry's name. The filter copies the full list once and
 * matches names case-insensitively by prefix on the filter's worker thread. It then hands the
 * matches to publishResults, which replaces currentData on the UI thread. getCount, getItem and
 * getView all read currentData, so the list shows whatever the last filter published.
 */
package com.veltevex.messaging.presentation.ComposeActivity

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.MultiAutoCompleteTextView
import android.widget.TextView
import com.veltevex.messaging.R
import com.veltevex.messaging.data.entities.BaseIdName
import java.util.Locale

class UserDropdownAdapter(
    c:Context,
    private val resourceId: Int,
    private val data: List<BaseIdName>,
    private val textView: MultiAutoCompleteTextView
) : ArrayAdapter<String>(c, resourceId) {
    private val listFilter = ListFilter()
    /**
     * The full source for filtering. It is filled from data on the first filter pass and stays
     * empty until then.
     */
    private var dataListAllItems:MutableList<BaseIdName> = ArrayList()
    /**
     * The rows currently shown. It starts as a copy of data so the list is full before any
     * filtering has run.
     */
    private var currentData: MutableList<BaseIdName> = ArrayList()
    init {
        currentData.addAll(data)
    }

    override fun getCount(): Int {
        return currentData.size
    }

    override fun getItem(position: Int): String {
        // Returns the entry's name, so the name, not the id, is the text the widget inserts when a
        // row is picked.
        return currentData[position].name
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // The row layout must contain tv_item_name for the name to appear; without it the row is
        // left blank.
        val view = LayoutInflater.from(parent.context).inflate(resourceId, parent,false)
        view.findViewById<TextView>(R.id.tv_item_name)?.apply {
            text = getItem(position)
        }
        return view
    }

    override fun getFilter(): Filter {
        return listFilter
    }

    inner class ListFilter : Filter() {
        private val lock = Any()

        override fun performFiltering(prefix: CharSequence?): FilterResults {
            var prefixEdited = textView.text.toString()
            val lastPrefix = prefixEdited.lowercase(Locale.getDefault())
            val results = FilterResults()
            if (dataListAllItems.isEmpty()) {
                synchronized(lock) {
                    dataListAllItems = ArrayList(data)
                }
            }
            // A null prefix returns the whole list unchanged.
            if (prefix == null) {
                synchronized(lock) {
                    results.values = dataListAllItems
                    results.count = dataListAllItems.size
                }
            } else {
                val matchValues: MutableList<BaseIdName> = ArrayList()
                // Lowercasing both sides with the default locale makes the match case-insensitive.
                // Example: prefix "An" against "Anna", "andrew" and "Bob" keeps "Anna" and
                // "andrew". An empty prefix keeps every entry.
                val prefixString = prefix.toString().lowercase(Locale.getDefault())
                for (value in dataListAllItems) {
                    val valueText: String = value.name.lowercase(Locale.getDefault())
                    if (valueText.startsWith(prefixString)) {
                        matchValues.add(value)

                    } else {
                        continue
                    }
                }
                results.values = matchValues
                results.count = matchValues.size
            }
            return results
        }
        
        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
            if (results != null) {
                //将结果传给listview
                if (results.values != null) {
                    currentData.clear()
                    // Both branches of performFiltering store an ArrayList, so this cast holds for
                    // results produced by this filter.
                    currentData.addAll(results.values as ArrayList<BaseIdName>)
                } else {
                    //重置数据
                    currentData.clear()
                }
                //刷新
                if (results.count > 0) {
                    // With matches the list is refreshed; with none the adapter is invalidated
                    // instead.
                    notifyDataSetChanged()
                } else {
                    notifyDataSetInvalidated()
                }
            }
        }
    }

}
