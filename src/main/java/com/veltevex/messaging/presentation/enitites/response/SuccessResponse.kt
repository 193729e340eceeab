/*
 * Wraps an optional payload; unlike the error kind it carries no code.
 */
package com.veltevex.messaging.presentation.enitites.response

data class SuccessResponse<T>(private val dataServer: T?) : ServerResponse<T>(dataServer)
