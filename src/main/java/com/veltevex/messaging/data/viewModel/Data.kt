/*
 * Wraps a payload with a string state tag such as success or error.
 */
package com.veltevex.messaging.data.viewModel

data class Data<T>(val state: String, val data: T) {
    companion object {
        const val STATE_SUCCESS = "STATE_SUCCESS"
        const val STATE_NETWORK_ERROR = "STATE_ERROR"
        const val STATE_ERROR = "STATE_ERROR"
    }
}
