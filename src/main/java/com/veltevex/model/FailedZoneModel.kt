/*
 * Holds a zone id paired with an integer isGlobal flag.
 */
package com.veltevex.model

data class FailedZoneModel(val id: Int, val isGlobal: Int)
