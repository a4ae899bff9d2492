package com.gallavio.upload.model

import com.gallavio.sapi.ErrorWrapper
import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Representation of the error response about the remote binary length
 */
data class RemoteBinaryLengthError(@SerializedName("error") val error: ErrorWrapper? = null): Serializable
