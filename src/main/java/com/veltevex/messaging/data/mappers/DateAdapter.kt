/*
 * Lets Gson read and write Date fields as strings through DateParser. Reading requires a JSON
 * primitive and parses its string. It returns a java.sql.Date when that type is requested and
 * rejects any requested type other than Date. Writing always emits DateParser's formatted text.
 */
package com.veltevex.messaging.data.mappers

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.JsonSyntaxException

import java.lang.reflect.Type
import java.text.ParseException
import java.util.Date

class DateAdapter : JsonSerializer<Date>, JsonDeserializer<Date> {
    override fun deserialize(
        json: JsonElement,
        type: Type,
        jsonDeserializationContext: JsonDeserializationContext
    ): Date {
        if (json !is JsonPrimitive) {
            throw JsonParseException("The date should be a string value")
        }
        var date = deserializeToDate(json)
        // The sql Date is rebuilt from the parsed milliseconds so the returned object matches the
        // declared field type.
        if (type == java.sql.Date::class.java) {
            date = java.sql.Date(date.time)
        } else if (type != Date::class.java) {
            throw IllegalArgumentException(javaClass.toString() + " cannot deserialize to " + type)
        }
        return date
    }

    private fun deserializeToDate(json: JsonElement): Date {
        return try {
            DateParser.parse(json.asString)
        } catch (ex: ParseException) {
            throw JsonSyntaxException(json.asString, ex)
        }
    }

    override fun serialize(
        date: Date,
        type: Type,
        jsonSerializationContext: JsonSerializationContext
    ): JsonElement {
        return JsonPrimitive(DateParser.format(date))
    }
}
