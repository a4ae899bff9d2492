/*
 * Probes a URL with plain HTTP requests on a timer and reports whether any of them succeeds.
 * checkReachable starts an interval that fires at once and then every second, limited to five
 * ticks. Each tick runs the blocking isReachable on the interval's scheduler. The first true
 * completes the Single with true; otherwise it emits false after all attempts fail.
 */
package com.gallavio.network

import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

open class ServerReachabilityChecker {

    private val maxAttempts: Long = 5
    private val intervalMillis: Long = 1000
    private val timeoutMillis: Long = 3000

    /**
     * Tries the url up to maxAttempts times and emits true as soon as one request succeeds.
     */
    open fun checkReachable(url: String): Single<Boolean> {

        // Requests may overlap because flatMapSingle subscribes to each one immediately; ticks
        // fall at 0 to 4 seconds and each call can take up to 3 seconds, so false arrives after
        // about 7 seconds at worst.
        return Observable.interval(0, intervalMillis, TimeUnit.MILLISECONDS)
                .take(maxAttempts)
                .flatMapSingle(Function<Long, SingleSource<out Boolean>> {
                    return@Function Single.fromCallable(Callable { this.isReachable(url) })
                })
                .filter(Predicate<Boolean> { it })
                .first(false)
    }

    private fun isReachable(url: String): Boolean {

        return try {

            // Each attempt builds a new client, and callTimeout bounds the whole call to 3 seconds
            // on top of the per-phase timeouts.
            val client = OkHttpClient.Builder()
                    .callTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                    .connectTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                    .readTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                    .writeTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                    .build()

            val request = Request.Builder().url(url).build()

            // Any completed response counts as reachable, whatever its status code, because only a
            // thrown exception yields false.
            FirebasePerfOkHttpClient.execute(client.newCall(request))

            true
        } catch (t: Throwable) {
            false
        }
    }
}
