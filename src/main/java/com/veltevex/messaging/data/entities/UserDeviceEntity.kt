/*
 * Holds a user's last paired device and whether to remember it.
 */
package com.veltevex.messaging.data.entities

data class UserDeviceEntity(
    val id: Int = 0,
    var user: String,
    var lastPairedDevice: String,
    var rememberLastDevice: Boolean,
)
