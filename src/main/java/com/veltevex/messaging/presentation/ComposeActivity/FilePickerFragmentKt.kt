/*
 * Gives a distinct request code to each attachment source that FilePickerFragment launches.
 */
@file:JvmName("FilePickerFragmentKt")

package com.veltevex.messaging.presentation.ComposeActivity

const val CAPTURE_IMAGE_REQUEST = 100
const val CHOOSE_IMAGE_REQUEST = 200
const val CHOOSE_DOCUMENT_REQUEST = 300
