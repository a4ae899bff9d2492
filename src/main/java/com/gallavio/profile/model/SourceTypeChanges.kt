/*
 * Groups Long ids by change kind, which Gson reads from the keys N, U and D; an absent key leaves
 * its list null.
 */
package com.gallavio.profile.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class SourceTypeChanges(@SerializedName("N") val new: List<Long>? = null,
                             @SerializedName("U") val updated: List<Long>? = null,
                             @SerializedName("D") val deleted: List<Long>? = null) : Serializable
