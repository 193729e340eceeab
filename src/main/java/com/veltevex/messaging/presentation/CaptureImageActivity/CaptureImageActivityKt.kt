@file:JvmName("CaptureImageActivityKt")

package com.veltevex.messaging.presentation.CaptureImageActivity

import android.Manifest

/**
 * Equal to the literal 10 used in the request and in the result check; the literals must be kept
 * in step with it.
 */
private const val CAPTURE_IMAGE_REQUEST = 10
/**
 * Only the camera is needed, because images are written to the app's own file.
 */
internal val REQUIRED_PERMISSIONS = arrayOf(Manifest.permission.CAMERA)
