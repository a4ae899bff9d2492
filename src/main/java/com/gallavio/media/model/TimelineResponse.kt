/*
 * Gson-mapped response; periods defaults to null, so readers must handle its absence.
 */
package com.gallavio.media.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class TimelineResponse(@SerializedName("periods") val periods: List<Period>? = null): Serializable
