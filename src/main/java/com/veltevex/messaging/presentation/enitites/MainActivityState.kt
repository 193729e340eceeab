/*
 * Serializable snapshot of search text plus archived and flagged booleans.
 */
package com.veltevex.messaging.presentation.enitites

import java.io.Serializable

data class MainActivityState(
    val searchText: String,
    val archived: Boolean,
    val flagged: Boolean
) : Serializable
