/*
 * Fills two user pickers, recipients and related users, from one observed user list. Each picker
 * starts from a copy of its own collection in activity.model, selectedToUsers or
 * selectedRelatedUsers. Each writes removals and new picks back into that collection. Both pickers
 * are rebuilt on every change, and each reports clicks to the activity.
 */
package com.veltevex.messaging.presentation.ComposeActivity

import androidx.lifecycle.Observer
import com.veltevex.messaging.R
import com.veltevex.messaging.data.entities.BaseIdName
import com.veltevex.messaging.presentation.custom.DropdownMultiPicker

class ToUsersObserver(private val activity: ComposeActivity): Observer<List<BaseIdName>> {

    override fun onChanged(users: List<BaseIdName>) {
        users?.let {
            activity.findViewById<DropdownMultiPicker>(R.id.users_to_dropdown).let { dropdownMultiPicker ->
                dropdownMultiPicker.setAdapter(activity.model.selectedToUsers.toList(), true,
                    { user -> user.name },
                    onItemRemoveClick = { user -> activity.model.selectedToUsers.remove(user) },
                    onNewItemSelected = { user -> activity.model.selectedToUsers.add(user) })

                // Both pickers offer the same users but keep separate selections. Picking a user
                // as a recipient therefore does not mark them as related, and the reverse is also
                // true.
                dropdownMultiPicker.setDropdownData(it)

                dropdownMultiPicker.setOnMultiPickerClickListener {
                    activity.setNewSelectedMultiPicker(dropdownMultiPicker)
                }
            }

            activity.findViewById<DropdownMultiPicker>(R.id.users_related_dropdown).let { dropdownMultiPicker ->
                dropdownMultiPicker.setAdapter(activity.model.selectedRelatedUsers.toList(),true,
                    { user -> user.name },
                    onItemRemoveClick = { user ->activity.model.selectedRelatedUsers.remove(user) },
                    onNewItemSelected = { user -> activity.model.selectedRelatedUsers.add(user) })

                // Here it is still the users list from onChanged, the same one given to the
                // recipients picker above.
                dropdownMultiPicker.setDropdownData(it)

                // As with the recipients picker, a click passes this picker to
                // setNewSelectedMultiPicker.
                dropdownMultiPicker.setOnMultiPickerClickListener {
                    activity.setNewSelectedMultiPicker(dropdownMultiPicker)
                }
            }
        }
    }
}
