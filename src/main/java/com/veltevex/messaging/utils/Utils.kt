/*
 * Converts timestamp strings that are read as UTC into the device's default time zone, either as
 * reformatted text or as a Date.
 */
package com.veltevex.messaging.utils

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class Utils {

    companion object {
        fun convertStrToDate(date: String): Date? {
            val outFmt = SimpleDateFormat("dd/MM/yyyy HH:mm:ss")
            try {
                // The month-first UTC input is reformatted day-first in local time and then parsed
                // back with outFmt; a null result makes parse throw NullPointerException, which
                // the catch below turns into null.
                val localTime = convertTimeToLocal(date, "MM/dd/yyyy HH:mm:ss", "dd/MM/yyyy HH:mm:ss")
                return outFmt.parse(localTime)
            } catch (ex: ParseException) {
                ex.printStackTrace()
            } catch (ex: NullPointerException) {
                ex.printStackTrace()
            }
            return null
        }

        fun convertTimeToLocal(time: String?, pattern: String, outPattern: String = pattern): String? {
            return try {
                val sdf = SimpleDateFormat(pattern, Locale.getDefault())
                // The input is read as UTC whatever the device zone is.
                sdf.timeZone = TimeZone.getTimeZone("UTC")
                val date = sdf.parse(time)
                val sdf2 = SimpleDateFormat(outPattern, Locale.getDefault())
                // The output is written in the device zone, so the text shows local wall-clock
                // time for the same instant.
                sdf2.timeZone = TimeZone.getDefault()
                sdf2.format(date)
            } catch (e: ParseException) {
                e.printStackTrace()
                null
            }
        }

    }
}
