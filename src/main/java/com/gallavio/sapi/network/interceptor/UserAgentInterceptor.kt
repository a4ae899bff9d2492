/*
 * Adds the fixed User-Agent string given at construction to every outgoing request before passing
 * it on down the chain.
 */
package com.gallavio.sapi.network.interceptor

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Interceptor to set the User-Agent header
 */
class UserAgentInterceptor(private val userAgent: String) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val builder = chain.request().newBuilder()

        builder.addHeader("User-Agent", userAgent)

        return chain.proceed(builder.build())
    }
}
