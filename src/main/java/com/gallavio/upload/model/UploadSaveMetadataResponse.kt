/*
 * Holds the Gson-parsed reply to a save-metadata call; error defaults to null, while success, id
 * and status are all strings.
 */
package com.gallavio.upload.model

import com.gallavio.sapi.ErrorWrapper
import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class UploadSaveMetadataResponse(
    @SerializedName("error")
    val error: ErrorWrapper? = null,
    @SerializedName("success")
    val success: String,
    @SerializedName("id")
    val id: String,
    @SerializedName("status")
    val status: String
) : Serializable
