package com.gallavio.label.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Wrapper for the get labels modal
 */
data class GetLabelWrapper(

    @SerializedName("labels")
    var labels: MutableList<Label>,

    @SerializedName("more")
    val more: Boolean

) : Serializable
