/*
 * Pairs a list of items with a recordsTotal count, defaulting to empty and zero.
 */
package com.veltevex.messaging.data.api.responseModels

data class ListResponse<T>(
    var data: List<T> = emptyList(),
    var recordsTotal: Int = 0
)
