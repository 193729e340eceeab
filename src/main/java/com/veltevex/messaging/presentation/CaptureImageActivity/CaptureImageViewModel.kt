/*
 * Keeps the last saved photo's Uri across configuration changes for the capture activity.
 */
package com.veltevex.messaging.presentation.CaptureImageActivity

import android.net.Uri

import androidx.lifecycle.ViewModel

class CaptureImageViewModel: ViewModel() {
    /**
     * Null until a capture is saved; sent back as the result data.
     */
    var savedUri: Uri? = null
}
