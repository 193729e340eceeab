package com.veltevex.messaging.presentation.ConnectDevice

/**
 * Request code passed with the Bluetooth enable request.
 */
const val REQUEST_ENABLE_BT = 200
