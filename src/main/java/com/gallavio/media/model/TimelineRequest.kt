/*
 * Gson-mapped timeline request whose fields are var, so a built instance can be changed before
 * use.
 */
package com.gallavio.media.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class TimelineRequest (@SerializedName("granularity") var granularity: String,
                            @SerializedName("source") var source: String,
                            @SerializedName("types") var types: List<String>): Serializable
