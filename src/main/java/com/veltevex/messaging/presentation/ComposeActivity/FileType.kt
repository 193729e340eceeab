/*
 * Lists the attachment sources, whose ordinals are the indexes of FilePickerFragment's options.
 */
package com.veltevex.messaging.presentation.ComposeActivity

enum class FileType {
    capture_image,
    pick_image,
    pick_document
}
