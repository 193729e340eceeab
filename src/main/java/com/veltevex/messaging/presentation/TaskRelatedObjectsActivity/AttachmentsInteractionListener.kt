/*
 * Receives the attachment whose row was tapped in the attachments list.
 */
package com.veltevex.messaging.presentation.TaskRelatedObjectsActivity

import com.veltevex.messaging.data.entities.Attachment

interface AttachmentsInteractionListener{
    fun onAttachmentClick(attachment: Attachment)
}
