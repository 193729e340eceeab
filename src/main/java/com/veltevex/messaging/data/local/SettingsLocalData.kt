package com.veltevex.messaging.data.local

// Last paired device
const val LAST_PAIRED_DEVICE = "paired_device"
/**
 * Keys into local settings storage; changing a value loses data saved under the old key.
 */
const val REMEMBER_LAST_DEVICE = "remember_last_device"

// Great Britain
const val IS_GREAT_BRITAIN = "is_great_britain"
const val COORDINATES_DATUM = "datum"

// Biometric auth
const val IS_BIOMETRIC = "is_biometric"
/**
 * Separate from IS_BIOMETRIC so enabling and having completed setup are tracked apart.
 */
const val IS_BIOMETRIC_CONFIGURED = "is_biometric_configured"

// Last Alerts
const val LAST_ALERTS = "last_alerts"

//MyDevices
const val MY_DEVICES = "my_devices"
