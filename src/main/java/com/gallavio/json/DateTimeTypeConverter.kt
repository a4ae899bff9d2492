/*
 * Converts Joda DateTime values to and from JSON strings in ISO 8601 form for Gson.
 */
package com.gallavio.json

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import org.joda.time.format.ISODateTimeFormat

class DateTimeTypeConverter : JsonSerializer<org.joda.time.DateTime>, JsonDeserializer<org.joda.time.DateTime> {
            override fun serialize(src: org.joda.time.DateTime, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
                // Writes the full ISO date-time with milliseconds and zone offset.
                val formatter = ISODateTimeFormat.dateTime()
                return JsonPrimitive(formatter.print(src))
            }

            override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): org.joda.time.DateTime? {
                // An empty string reads as null rather than a parse error; any other text goes to
                // Joda's ISO dateTimeParser, which throws IllegalArgumentException on text it
                // cannot parse.
                return if (json.asString == null || json.asString.isEmpty()) null else ISODateTimeFormat.dateTimeParser().parseDateTime(json.asString)
            }
        }
