/*
 * Common nullable message contract implemented by DMessageCreate and DMessageDetails.
 */
package com.veltevex.messaging.data.entities

interface MessageBase {
    val chatId: Int?
    val text: String?
    val date: String?
    val lat: Double?
    val long: Double?
}
