package com.gallavio.label.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Label object
 */
data class Label(

    @SerializedName("labelid")
    val labelid: Long,

    @SerializedName("name")
    val name: String,

    @SerializedName("date")
    val date: Long,

    @SerializedName("status")
    val status: String,

    @SerializedName("items")
    val items: MutableList<Long>,

    @SerializedName("cover")
    val cover: Cover,

    @SerializedName("origin")
    val origin: String?

) : Serializable
