package com.gallavio.upload.model

import com.gallavio.sapi.ErrorWrapper
import com.google.gson.q.c

import java.io.Serializable

/**
 * Representation of the error response about the remote binary length
 */
data class RemoteBinaryLengthError(@c("error") val error: ErrorWrapper? = null): Serializable
