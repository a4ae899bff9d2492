/*
 * Implements JsonParser on top of a Gson instance built on first use, with caller-supplied
 * hierarchy adapters plus fixed adapters for DateTime and Item. Syntax errors while parsing and
 * I/O errors while serializing are logged and turned into null results instead of exceptions.
 */
package com.gallavio.json

import com.gallavio.media.model.Item
import com.gallavio.media.sapi.MediaItemDeserializer
import com.gallavio.util.AppLogger
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonIOException
import com.google.gson.JsonSyntaxException
import java.io.Reader
import java.io.Serializable
import org.joda.time.DateTime

class JsonParserImpl(
        private val typeAdapters: Map<Class<*>, Any> = mapOf())
    : JsonParser {

    /**
     * Built lazily, so creating a parser costs nothing until its first conversion.
     */
    private val gsonLazy = lazy {
        GsonBuilder().run {
            // Hierarchy adapters also apply to subclasses of the registered type.
            typeAdapters.forEach { (type, adapter) -> registerTypeHierarchyAdapter(type, adapter) }
            registerTypeAdapter(
                    DateTime::class.java,
                    DateTimeTypeConverter())
            registerTypeAdapter(
                    Item::class.java,
                    MediaItemDeserializer())
            create()
        }
    }

    private val gson: Gson
        get() = gsonLazy.value

    override fun <T: Serializable> fromJson(json: String, clazz: Class<T>): T? {
        try {
            return gson.fromJson(json, clazz)
        } catch (e: JsonSyntaxException) {
            AppLogger.error("JsonParserImpl", ParseErrorMessage(json), e)
            return null
        }
    }

    override fun <T: Serializable> fromJson(json: Reader, clazz: Class<T>): T? {
        try {
            return gson.fromJson(json, clazz)
        } catch (e: JsonSyntaxException) {
            AppLogger.error("JsonParserImpl", ReaderParseErrorMessage(json), e)
            return null
        }
    }

    override fun <T: Serializable> toJson(serializable: T?): String? {
        // Null input returns null without building Gson.
        if(serializable == null) { return null }
        return try {
            gson.toJson(serializable)
        } catch (e: JsonIOException) {
            AppLogger.error("JsonParserImpl", SerializeErrorMessage, e)
            null
        }
    }

    companion object {

        @JvmStatic
        fun forTypeAdapter(type: Class<*>, typeAdapter: Any): JsonParserImpl {
            return JsonParserImpl(mapOf(type to typeAdapter))
        }

        @JvmStatic
        val default: JsonParser
            get() {
                return JsonParserImpl()
            }
    }

}
