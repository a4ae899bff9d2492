package com.gallavio.sapisync.sapi

import okhttp3.HttpUrl
import okhttp3.Request

/**
 * Keeps only the action query parameter, so logged URLs show the operation without other parameter
 * values.
 */
internal fun HttpUrl.dropAllParametersExceptAction(): HttpUrl {
    val urlBuilder = this.newBuilder()
    this.m().filterNot { it == "action" }.forEach { name -> urlBuilder.f(name) }
    return urlBuilder.build()
}

/**
 * Returns the same request untouched when no Authorization header is present.
 */
internal fun Request.hideAuthorization(): Request {
    return this.a("Authorization")?.let {
        this.newBuilder().b("Authorization", "********").build()
    } ?: this
}
