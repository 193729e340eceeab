/*
 * Holds the optional Message text of an error returned by the server.
 */
package com.veltevex.messaging.data.api.responseModels

data class ErrorMessage(
    val Message: String?
)
