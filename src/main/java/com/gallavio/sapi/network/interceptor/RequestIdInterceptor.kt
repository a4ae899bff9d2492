package com.gallavio.sapi.network.interceptor

import java.util.UUID
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Interceptor to append the request ID header to HTTP requests
 */
class RequestIdInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val builder = chain.request().newBuilder()

        // generate a unique request id
        val requestId = UUID.randomUUID().toString()

        // create a new request with the new header
        builder.addHeader("x-request-id", requestId)

        // Each call gets a fresh random UUID, so retries passing through this interceptor carry
        // different ids.
        return chain.proceed(builder.build())
    }
}
