/*
 * Carries the inputs for creating a chat; validate checks only receivers, subject and message, and
 * ignores the other fields.
 */
package com.veltevex.messaging.presentation.enitites

 data class ChatCreate(
    val subject: String,
    val projectId: Int,
    val message: String,
    val receivers: String,
    val related: String,
    val shapes: String,
    val tasks: String,
    val flagged: Boolean,
    val lat: Double,
    val long: Double,
) {

     companion object{
         const val RECIVERS_ERROR = "RECIVERS_ERROR"
         const val SUBJECT_ERROR = "SUBJECT_ERROR"
         const val MESSAGE_ERROR = "MESSAGE_ERROR"
     }
     fun validate(): String? {
         when {
             // Checks run in this order and stop at the first failure, so blank receivers and a
             // blank subject yield only RECIVERS_ERROR.
             receivers.isBlank() -> return RECIVERS_ERROR
             subject.isBlank() -> return SUBJECT_ERROR
             message.isBlank() -> return MESSAGE_ERROR
         }
         return null
     }
 }
