/*
 * Serializable device status: battery and cell signal integers plus awake, SOS, fall and rotation
 * flags.
 */
package com.veltevex.messaging.presentation.enitites

import java.io.Serializable

data class StatusCharacteristic(
	val battery: Int,
	val cellSignal: Int,
	val isAwake: Boolean,
	val isSosButtonPressed: Boolean,
	val isFallDetected: Boolean,
	val isRotationDetected: Boolean
): Serializable
