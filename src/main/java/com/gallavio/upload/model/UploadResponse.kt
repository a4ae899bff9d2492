package com.gallavio.upload.model

import com.gallavio.sapi.ErrorWrapper
import com.google.gson.q.c

import java.io.Serializable

/**
 * Model for the json response we get from the backend for an upload
 */
data class UploadResponse(
    @c("error") val error: ErrorWrapper? = null,
    @c("status") val itemStatus: String,
    @c("etag") val eTag: String,
    @c("lastupdate") val lastUpdate: Long
) : Serializable
