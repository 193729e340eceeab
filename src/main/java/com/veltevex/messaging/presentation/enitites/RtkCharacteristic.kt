/*
 * Serializable position record: timestamp, latitude, longitude, plus integer altitude, heading,
 * speed and accuracy.
 */
package com.veltevex.messaging.presentation.enitites

import java.io.Serializable

data class RtkCharacteristic(
	val timestamp: Long,
	val latitude: Double,
	val longitude: Double,
	val altitude: Int,
	val heading: Int,
	val speed: Int,
	val accuracy: Int
): Serializable
