/*
 * Carries an optional server payload together with a numeric error code.
 */
package com.veltevex.messaging.presentation.enitites.response

data class ErrorResponse<out T>(private val dataServer: T?,
                                val errorCode: Int) : ServerResponse<T>(dataServer)
