/*
 * Request body listing property names under a JSON "properties" key.
 */
package com.gallavio.profile.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class PropertiesRequestWrapper(
    @SerializedName("properties")
    val properties: List<String>
) : Serializable
