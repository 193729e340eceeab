/*
 * Displays a wrapping row of chosen items as chip views, with a grey hint TextView whenever the
 * layout has no children. The inner Adapter keeps the items in an insertion-ordered set, so an
 * equal item is never shown twice, and it mirrors each add and remove in the child views.
 * setDropdownPopupWindow must build the popup list before showDropdownPopupWindow can show it, and
 * picking a row there goes through addData.
 */
package com.veltevex.messaging.presentation.custom.extended

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.veltevex.messaging.R
import com.veltevex.messaging.presentation.custom.adapter.DropdownPopupWindowAdapter
import okhttp3.internal.toImmutableList
import org.apmem.tools.layouts.FlowLayout

class DropDownPickerFlowLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FlowLayout(context, attrs, defStyleAttr) {

    var hintView: TextView? = null
    var hint: String = ""
        set(value) {
            field = value
            hintView?.text = value
        }

    var adapter: Adapter<*>? = null

    /**
     * Property initializers run first, so the first hint is added with empty text; the hint setter
     * fills it in later.
     */
    init {
        showHint()
    }

    override fun removeView(view: View?) {
        super.removeView(view)
        showHint()
    }

    override fun removeAllViews() {
        super.removeAllViews()
        showHint()
    }

    /**
     * Example: with only the hint at index 0, adding a chip puts it at index 1, then
     * removeHintView drops the hint; the nested removeView call sees one child and adds no new
     * hint.
     */
    override fun addView(child: View?) {
        super.addView(child)
        removeHintView()
    }

    private fun removeHintView() {
        if (hintView != null && getChildAt(0) == hintView) {
            removeView(hintView)
            hintView = null
        }
    }

    // Shows the hint text while the layout holds no items.
    private fun showHint() {
        if (childCount != 0) {
            return
        }

        hintView = TextView(context).also {
            it.text = hint
            it.setTextColor(it.context.getColor(R.color.input_divider_color))
            it.setPadding(12, 0, 0, 0)
            it.layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // The two-argument addView is not overridden here, so inserting the hint does not
            // trigger removeHintView.
            addView(it, 0)
        }
    }

    inner class Adapter<T : Any>(
        newData: List<T> = emptyList(),
        private val removableItems: Boolean = false,
        val mapItem: (T) -> String,
        private var onItemClick: (T) -> Unit = {},
        private var onItemRemoveClick: ((T) -> Unit)? = null,
        private var onNewItemSelected: ((T) -> Unit)? = null
    ) {
        private val itemSet = mutableSetOf<T>()
        // Each read copies the set, so callers get a snapshot in insertion order that later adds
        // or removes do not change.
        val data: List<T> get() = itemSet.toMutableList().toImmutableList()

        private var popupWindow: PopupWindow? = null

        init {
            setData(newData)
        }

        // Clearing the layout shows the hint, which the first added chip removes;
        // onNewItemSelected fires for each item added here, including the items passed at
        // construction.
        fun setData(data: List<T>) {
            this@DropDownPickerFlowLayout.removeAllViews()
            itemSet.clear()
            if (data.isNotEmpty()) {
                data.forEach { addData(it) }
            }
        }

        fun addData(item: T) {
            if (itemSet.add(item)) {
                val customView = LayoutInflater.from(this@DropDownPickerFlowLayout.context)
                    .inflate(R.layout.flow_layout_item_view, null)
                customView.findViewById<TextView>(R.id.flow_layout_item_title).text = mapItem(item)
                customView.setOnClickListener { onItemClick(item) }
                customView.findViewById<ImageView>(R.id.flow_layout_item_remove).also {
                    it.visibility = if (removableItems) VISIBLE else GONE
                }
                customView.findViewById<ImageView>(R.id.flow_layout_item_remove).setOnClickListener {
                    onItemRemoveClick?.apply {
                        this(item)
                    }
                    // The remove callback runs before the set and the layout drop the item;
                    // removing the last chip brings the hint back.
                    itemSet.remove(item)
                    this@DropDownPickerFlowLayout.removeView(customView)
                }
                this@DropDownPickerFlowLayout.addView(customView)
                onNewItemSelected?.invoke(item)
            }
        }

        fun setDropdownPopupWindow(data: List<T>) {
            val rview = LayoutInflater.from(this@DropDownPickerFlowLayout.context)
                .inflate(R.layout.dropdown_popup_layout, null, false)

            // A popup still showing is closed before it is replaced.
            popupWindow?.dismiss()
            popupWindow = PopupWindow(
                rview,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                elevation = 8f
            }

            (rview as RecyclerView).adapter =
                DropdownPopupWindowAdapter(
                    data = data,
                    mapItem = mapItem
                ) { item ->
                    addData(item)
                    popupWindow?.dismiss()
                }
        }

        fun showDropdownPopupWindow(show: Boolean, doOnDismiss: () -> Unit = {}) {
            // Acts as a toggle: show true while the popup is open closes it, and with no popup
            // built nothing happens.
            if (popupWindow?.isShowing == true || !show) {
                popupWindow?.dismiss()
            } else {
                popupWindow?.showAsDropDown(this@DropDownPickerFlowLayout)
                // The listener is replaced on each show and also runs when a dropdown selection
                // closes the popup.
                popupWindow?.setOnDismissListener { doOnDismiss() }
            }
        }
    }
}
