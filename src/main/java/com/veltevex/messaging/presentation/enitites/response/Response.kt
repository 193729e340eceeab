/*
 * Sealed root type from which every response kind here derives.
 */
package com.veltevex.messaging.presentation.enitites.response

sealed class Response
