/*
 * Wraps a single type string that Gson reads from the "type" key.
 */
package com.gallavio.profile.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class SingleTypeChanges(@SerializedName("type") val type: String) : Serializable
