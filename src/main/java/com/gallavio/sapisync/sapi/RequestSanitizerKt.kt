/*
 * Extension helpers that reduce a URL to its action parameter and mask the Authorization header;
 * Java sees them as SapiLogHelper.
 */
@file:JvmName("SapiLogHelper")

package com.gallavio.sapisync.sapi

import okhttp3.HttpUrl
import okhttp3.Request

internal fun HttpUrl.dropAllParametersExceptAction(): HttpUrl {
    val urlBuilder = this.newBuilder()
    // For example, ?action=sync&page=2 becomes ?action=sync.
    this.queryParameterNames().filterNot { it == "action" }.forEach { name -> urlBuilder.removeAllQueryParameters(name) }
    return urlBuilder.build()
}

internal fun Request.hideAuthorization(): Request {
    return this.header("Authorization")?.let {
        this.newBuilder().header("Authorization", "********").build()
    } ?: this
}
