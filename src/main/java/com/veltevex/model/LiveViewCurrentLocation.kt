/*
 * Holds two coordinates with their titles, and formats each coordinate to six decimals in the
 * default locale, so 12.3 becomes 12.300000.
 */
package com.veltevex.model

import java.io.Serializable

data class LiveViewCurrentLocation(
    var aCoordinate: Double = 0.0,
    var bCoordinate: Double = 0.0,
    var aTitle: String = "",
    var bTitle: String = ""
) : Serializable {
    fun getACoordinateString(): String {
        return String.format("%.6f", aCoordinate)
    }

    fun getBCoordinateString(): String {
        return String.format("%.6f", bCoordinate)
    }
}
