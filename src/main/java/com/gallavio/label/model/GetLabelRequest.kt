package com.gallavio.label.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Rest-Ful Request form to fetch a label
 */
data class GetLabelRequest(

    @SerializedName("labelids")
    var labelids: MutableList<Long>,

    @SerializedName("origin")
    val origins: MutableList<String>
) : Serializable
