/*
 * Gson-mapped entry pairing a period string with a list of ids.
 */
package com.gallavio.media.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Period(@SerializedName("period") val period: String,
                  @SerializedName("ids") val ids: List<Long>): Serializable
