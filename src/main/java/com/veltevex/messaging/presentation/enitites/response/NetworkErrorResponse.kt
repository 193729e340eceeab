/*
 * A server response whose payload is always null, since none is passed up.
 */
package com.veltevex.messaging.presentation.enitites.response

class NetworkErrorResponse<T> : ServerResponse<T>(null)
