/*
 * Callback that receives the status id chosen in StatusDialog.
 */
package com.veltevex.messaging.presentation.TaskDetailsActivity.StatusDialog

interface StatusInteractionListener {
    fun onStatusChange(statusId: Int)
}
