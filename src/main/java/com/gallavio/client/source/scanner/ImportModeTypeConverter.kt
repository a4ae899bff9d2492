/*
 * Converts an ImportMode to and from JSON for Gson. Each mode is written as an object with a
 * "type" string ("smart", "all" or "none"), and Smart also gets a numeric "size". serialize and
 * deserialize are inverses for these three shapes, so the type strings must stay the same in both
 * methods.
 */
package com.gallavio.client.source.scanner

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

import java.lang.reflect.Type

class ImportModeTypeConverter: JsonSerializer<ImportMode>, JsonDeserializer<ImportMode> {
    override fun serialize(src: ImportMode, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {

        val result = JsonObject()
        when (src) {
            is ImportMode.Smart -> {
                result.add("type", JsonPrimitive("smart"))
                result.add("size", JsonPrimitive(src.size))
            }

            is ImportMode.All -> {
                result.add("type", JsonPrimitive("all"))
            }

            is ImportMode.None -> {
                result.add("type", JsonPrimitive("none"))
            }

        }
        return result
    }

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): ImportMode {
        // Any "type" value other than "smart" or "all" decodes to None, including unknown strings,
        // so reading never fails on a new type name. For example, {"type":"smart","size":1024}
        // becomes Smart(1024), and {"type":"x"} becomes None.
        return when (json.asJsonObject.get("type").asString) {
            "smart" -> ImportMode.Smart(json.asJsonObject.get("size").asLong)
            "all" -> ImportMode.All
            else -> ImportMode.None
        }
    }
}
