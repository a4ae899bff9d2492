/*
 * A name/value pair of strings that Gson maps from the "name" and "value" keys.
 */
package com.gallavio.profile.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Property(@SerializedName("name") val name: String,
                    @SerializedName("value") val value: String) : Serializable
