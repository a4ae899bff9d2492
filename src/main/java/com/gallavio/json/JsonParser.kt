/*
 * Converts Serializable objects to and from JSON text, read either from a String or from a Reader.
 */
package com.gallavio.json

import java.io.Reader
import java.io.Serializable

interface JsonParser {
    
    fun <T: Serializable> toJson(serializable: T?): String?

    fun <T:Serializable> fromJson(json: String, clazz: Class<T>): T?

    fun <T:Serializable> fromJson(json: Reader, clazz: Class<T>): T?
}
