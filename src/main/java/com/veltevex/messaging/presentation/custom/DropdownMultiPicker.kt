/*
 * A LinearLayout that inflates a flow-layout picker and forwards calls to its adapter. setAdapter
 * installs that adapter, setDropdownData supplies the dropdown choices, and the selection is read
 * back as a list or as a joined string. A click on the root view runs the registered listener and
 * then opens the popup. Calls made before setAdapter find no adapter and do nothing.
 */
package com.veltevex.messaging.presentation.custom

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import com.veltevex.messaging.R
import com.veltevex.messaging.presentation.custom.extended.DropDownPickerFlowLayout

class DropdownMultiPicker @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Defaults to a no-op, so a click still opens the dropdown when no listener is registered.
     */
    private var onMultiPickerClickListener: () -> Unit = {}
    init {
        rootView.apply {
            isClickable = true
            isFocusable = true
            setOnClickListener { _ ->
                onMultiPickerClickListener.invoke()
                // The listener runs before the popup opens; with no adapter, the popup call is
                // skipped.
                findViewById<DropDownPickerFlowLayout>(R.id.dropdown_picker).adapter?.showDropdownPopupWindow(true)
            }
        }
        initView(context)
    }

    private fun initView(context: Context) {
        // Inflating into this layout makes R.id.dropdown_picker available to the later
        // findViewById calls.
        inflate(context, R.layout.dropdown_multi_picker_layout, this)
    }

    fun <T : Any> setAdapter(
        newData: List<T> = listOf(),
        removableItems: Boolean = false,
        mapItem: (T) -> String,
        onItemClick: (T) -> Unit = {},
        onItemRemoveClick: ((T) -> Unit)? = null,
        onNewItemSelected: ((T) -> Unit)? = null,
    ) {
        findViewById<DropDownPickerFlowLayout>(R.id.dropdown_picker).apply {
            adapter = Adapter(
                newData = newData,
                removableItems = removableItems,
                mapItem = mapItem,
                onItemClick = onItemClick,
                onItemRemoveClick = onItemRemoveClick,
                onNewItemSelected = onNewItemSelected
            )
        }
    }

    /**
     * The cast to Adapter<T> is unchecked because of type erasure, so T has to match the type
     * given to setAdapter.
     */
    fun <T : Any> setDropdownData(data: List<T>) {
        (findViewById<DropDownPickerFlowLayout>(R.id.dropdown_picker).adapter as DropDownPickerFlowLayout.Adapter<T>?)?.setDropdownPopupWindow(data)
    }

    fun getResult(): List<Any?>? {
        return findViewById<DropDownPickerFlowLayout>(R.id.dropdown_picker).adapter?.data
    }

    fun getResultMapped(): String {
        return getResult(findViewById(R.id.dropdown_picker))
    }

    fun setOnMultiPickerClickListener(onMultiPickerClicked: () -> Unit) {
        onMultiPickerClickListener = onMultiPickerClicked
    }

    fun hideDropdownMenu() {
        findViewById<DropDownPickerFlowLayout>(R.id.dropdown_picker).adapter?.showDropdownPopupWindow(false)
    }

    // Joins the mapped selected items, each followed by ", "
    private fun getResult(layout: DropDownPickerFlowLayout): String {
        var result = ""
        (layout.adapter as DropDownPickerFlowLayout.Adapter<Any>?)?.let { adapter ->
            adapter.data?.forEach {
                // Example: items mapped to "A" and "B" give "A, B, " with the trailing separator
                // kept; with no adapter or null data the result is "".
                result += adapter.mapItem(it) + ", "
            }
        }
        return result
    }
}
