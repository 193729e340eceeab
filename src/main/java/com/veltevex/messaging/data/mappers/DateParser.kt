/*
 * Parses and formats the API's date strings, creating new SimpleDateFormat instances on each call.
 */
package com.veltevex.messaging.data.mappers

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

object DateParser {

    fun parse(input: String?): Date {
        input ?: throw ParseException("Null", 0)
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
        val formatGMT = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.'GMT'SSSz")
        // Input containing "GMT" is read with the millisecond-and-zone pattern, and anything else
        // as a plain timestamp in the default zone.
        val withGMT = input.contains("GMT")
        return if (withGMT) formatGMT.parse(input) else format.parse(input)
    }
    fun format(date: Date): String {
        val result = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz'GMT'")
        result.timeZone = TimeZone.getTimeZone("UTC")
        // The z field prints "UTC" here, which is replaced, so the text ends in "+00:00GMT".
        return result.format(date).replace("UTC".toRegex(), "+00:00")
    }
}
