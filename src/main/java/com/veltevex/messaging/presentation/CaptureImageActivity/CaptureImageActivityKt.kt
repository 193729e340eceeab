@file:JvmName("CaptureImageActivityKt")

package com.veltevex.messaging.presentation.CaptureImageActivity

import android.Manifest

/**
 * Request code of the camera permission request, checked again when its result arrives.
 */
internal const val CAMERA_PERMISSION_REQUEST = 10
/**
 * Only the camera is needed, because images are written to the app's own file.
 */
internal val REQUIRED_PERMISSIONS = arrayOf(Manifest.permission.CAMERA)
