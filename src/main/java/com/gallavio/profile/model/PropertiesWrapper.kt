/*
 * Holds the Gson-mapped "properties" list and looks entries up by name.
 */
package com.gallavio.profile.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class PropertiesWrapper(@SerializedName("properties") val properties: List<Property>) : Serializable {
    /**
     * A linear scan in which the first exact match wins when names repeat; it returns null when no
     * name matches or the list is empty.
     */
    fun getProperty(name: String): Property? {
        for (property in properties) {
            if (property.name == name) {
                return property
            }
        }
        return null
    }
}
