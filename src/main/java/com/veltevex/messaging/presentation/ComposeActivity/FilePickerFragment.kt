/*
 * Shows a dialog with three attachment sources. The tapped index is matched against FileType
 * ordinals to choose a request code and intent: capture opens CaptureImageActivity, while the two
 * pick options send ACTION_GET_CONTENT with a MIME filter from CachedDocumentsUtil. The intent is
 * started from the host activity, so the result goes to that activity.
 */
package com.veltevex.messaging.presentation.ComposeActivity

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.veltevex.messaging.R
import com.veltevex.messaging.presentation.CaptureImageActivity.CaptureImageActivity
import com.veltevex.messaging.utils.CachedDocumentsUtil

class FilePickerFragment : DialogFragment() {

    /**
     * The order must match FileType: index 0 is capture_image, 1 is pick_image and 2 is
     * pick_document.
     */
    private val options = arrayOf("Capture Image", "Select Image", "Select Document")

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Throws if the fragment is not attached to an activity.
        return activity?.let {
            val builder = AlertDialog.Builder(it)
            builder.setTitle(R.string.pick_file_type)
                .setItems(options) { _, which -> onFileTypeClick(which) }
            // Create the AlertDialog object and return it
            builder.create()
        } ?: throw IllegalStateException("Activity cannot be null")
    }

    private fun onFileTypeClick(type: Int): Unit {
        // Zero marks "no match": an index outside the three ordinals leaves it at 0, and nothing
        // is launched.
        var requestType = 0
        var filterTypes: Array<String>? = null
        var intent: Intent? = null

        when {
            type == FileType.capture_image.ordinal -> {
                requestType = CAPTURE_IMAGE_REQUEST
                intent = Intent(activity, CaptureImageActivity::class.java)
            }
            type == FileType.pick_image.ordinal -> {
                requestType = CHOOSE_IMAGE_REQUEST
                filterTypes = CachedDocumentsUtil.imageMimeTypes
                intent = Intent(Intent.ACTION_GET_CONTENT)
            }
            type == FileType.pick_document.ordinal -> {
                requestType = CHOOSE_DOCUMENT_REQUEST
                filterTypes = CachedDocumentsUtil.documentsMimeTypes
                intent = Intent(Intent.ACTION_GET_CONTENT)
            }
        }

        if (requestType > 0) {
            activity?.let { activity ->
                intent?.let { intent ->
                    intent.type = "*/*"
                    // For capture, filterTypes stays null and is put as a null extra.
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, filterTypes)
                    activity.startActivityForResult(
                        intent,
                        requestType
                    )
                }
            }
        }
    }

}
