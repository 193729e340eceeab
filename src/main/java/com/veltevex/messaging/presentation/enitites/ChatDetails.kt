/*
 * Read-only details of one chat, with users, shapes and tasks as BaseIdName lists; archived may be
 * null.
 */
package com.veltevex.messaging.presentation.enitites

import com.veltevex.messaging.data.entities.BaseIdName

data class ChatDetails(
    val subject: String,
    val from: String,
    val to:String,
    val flagged:Boolean,
    val archived:Boolean?,
    val users:List<BaseIdName>,
    val shapes:List<BaseIdName>,
    val tasks:List<BaseIdName>,
)
