/*
 * Turns comma-separated names into the ids of users whose name exactly equals a trimmed entry.
 */
package com.veltevex.messaging.utils

import com.veltevex.messaging.data.entities.BaseIdName

class ParseTextToId(
    private val text: String,
    private val usersList: List<BaseIdName>
    ) {


    fun parse(): List<Int>{
        val parsedText = text.split(",").map{
            it.replace(",", "", true).trim()
        }
        val parsedId = mutableListOf<Int>()
        // Ids follow usersList order, and a name listed twice adds its id twice.
        usersList.forEach { iuser ->
            parsedText.forEach { itext ->
                if (itext == iuser.name)
                    parsedId.add(iuser.id)
            }
        }
        return parsedId
    }
}
