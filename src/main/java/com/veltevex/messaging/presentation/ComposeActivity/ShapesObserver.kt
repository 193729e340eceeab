/*
 * Rebuilds the shapes dropdown picker whenever the observed shape list changes. The picker starts
 * from a copy of activity.model.selectedShapes and writes each removal or new pick back into that
 * collection. The new list becomes the choices on offer, and a click on the picker is reported to
 * the activity.
 */
package com.veltevex.messaging.presentation.ComposeActivity

import androidx.lifecycle.Observer
import com.veltevex.messaging.R
import com.veltevex.messaging.data.entities.BaseIdName
import com.veltevex.messaging.presentation.custom.DropdownMultiPicker

class ShapesObserver(private val activity: ComposeActivity): Observer<List<BaseIdName>> {

    override fun onChanged(shapes: List<BaseIdName>) {
        // The adapter is replaced on every change, so earlier picks survive only because the
        // callbacks stored them in selectedShapes.
        activity.findViewById<DropdownMultiPicker>(R.id.shapes_dropdown).let { dropdownMultiPicker ->
            dropdownMultiPicker.setAdapter(activity.model.selectedShapes.toList(), true,
                { shape -> shape.name },
                onItemRemoveClick = { shape -> activity.model.selectedShapes.remove(shape) },
                onNewItemSelected = { shape ->  activity.model.selectedShapes.add(shape) })

            dropdownMultiPicker.setDropdownData(shapes)

            dropdownMultiPicker.setOnMultiPickerClickListener {
                activity.setNewSelectedMultiPicker(dropdownMultiPicker)
            }
        }
    }
}
