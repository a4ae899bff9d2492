package com.gallavio.upload.model

import com.google.gson.q.c

import java.io.Serializable

/**
 * Wrapper that holds the definition of a client property
 */
data class ClientProperty(
    @c("name") val name: String,
    @c("value") val value: String
) : Serializable
