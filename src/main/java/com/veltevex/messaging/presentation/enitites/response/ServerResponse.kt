/*
 * Open base holding the optional payload that each subclass passes up.
 */
package com.veltevex.messaging.presentation.enitites.response

open class ServerResponse<out T>(val data: T?) : Response()
