package com.gallavio.upload.model

import com.gallavio.sapi.ErrorWrapper
import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Model for the json response we get from the backend for an upload
 */
data class UploadResponse(
    @SerializedName("error") val error: ErrorWrapper? = null,
    @SerializedName("status") val itemStatus: String,
    @SerializedName("etag") val eTag: String,
    @SerializedName("lastupdate") val lastUpdate: Long
) : Serializable
