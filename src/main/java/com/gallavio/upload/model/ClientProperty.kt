package com.gallavio.upload.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Wrapper that holds the definition of a client property
 */
data class ClientProperty(
    @SerializedName("name") val name: String,
    @SerializedName("value") val value: String
) : Serializable
