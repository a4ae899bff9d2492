/*
 * Fetches a feature hint over HTTP and emits it only when it is active, its notification type is
 * enabled by the round-robin handler, and it differs from the last hint kept in the store.
 * getFeatureHint starts the chain. retrieveRemoteFeatureHint does the request and parsing, then
 * getFeatureHintRemotely filters the hint and writes the emitted one back under the same store key
 * it reads from. Every failure along the way ends as an empty Maybe rather than an error.
 */
package com.gallavio.featurehint

import app.store.StoreHandle
import com.gallavio.client.controller.NotificationTriggerFactory
import com.gallavio.client.controller.RoundRobinNotificationHandler
import com.gallavio.featurehint.model.FeatureHint
import com.gallavio.featurehint.model.RemoteFeatureHint
import com.gallavio.functional.ValueSupplier
import com.gallavio.json.JsonParserImpl
import com.gallavio.util.AppLogger
import com.gallavio.util.DisposableUtils
import com.gallavio.util.toNullable
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import io.reactivex.Maybe
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate
import io.reactivex.MaybeSource
import java.util.concurrent.Callable
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody

internal class RemoteFeatureHintHelper(
    private val httpClient: OkHttpClient,
    private val url: String,
    private val roundRobinNativeNotificationHandler: RoundRobinNotificationHandler,
    private val store: StoreHandle
) {

    private val logTag = "RemoteFeatureHintHelper"

    /**
     * The filters run in order, and storing happens only after all of them pass, so a stored hint
     * is always one that was emitted. Fetching the same hint twice emits it once, then completes
     * empty.
     */
    private fun Maybe<RemoteFeatureHint>.getFeatureHintRemotely(): Maybe<FeatureHint> = this
        .filter(HasFeatureFilter())
        .map(ExtractFeature())
        .filter { it.isActive }
        .filter { canNotify(it.featureType) }
        .filter { differsFromStored(it) }
        .doOnSuccess(Consumer { storeFeatureHint(it) })

    private fun ExtractFeature() = object : Function<RemoteFeatureHint, FeatureHint> {
        override fun apply(it: RemoteFeatureHint): FeatureHint = it.feature!!
    }

    private fun HasFeatureFilter() = object : Predicate<RemoteFeatureHint> {
        override fun test(it: RemoteFeatureHint): Boolean = it.feature != null
    }

    /**
     * A hint with no feature type is never allowed to notify.
     */
    private fun canNotify(type: NotificationTriggerFactory.Type?) =
        type?.let { roundRobinNativeNotificationHandler.isEnabled(it) } ?: false

    /**
     * Compares only type, start date and end date. Take a stored hint with end E and a fetched one
     * equal except for end E2: this returns true, and the fetched hint then replaces the stored
     * one.
     */
    private fun differsFromStored(fetched: FeatureHint): Boolean {
        val stored = loadStoredHint()
        return stored == null || // Nothing stored so far
            stored.featureType != fetched.featureType || // The feature is different
            stored.startDate != fetched.startDate ||
            stored.endDate != fetched.endDate
    }

    private fun loadStoredHint(): FeatureHint? =
        store.store.getOptional("FeatureHintRepository_STORE_KEY1", FeatureHint::class.java).toNullable()

    private fun storeFeatureHint(hint: FeatureHint) {
        AppLogger.debug(logTag) { "Storing remote feature hint: ${hint.featureType}" }
        store.put("FeatureHintRepository_STORE_KEY1", hint)
    }

    /**
     * An empty url short-circuits before any request is built.
     */
    fun getFeatureHint(): Maybe<FeatureHint> = if (url.isEmpty()) {
        AppLogger.info(logTag, ValueSupplier { "Remote feature hint url is empty" })
        Maybe.empty()
    } else {
        retrieveRemoteFeatureHint().getFeatureHintRemotely()
    }

    /**
     * Retrieve featureHint from API endpoint
     */
    private fun retrieveRemoteFeatureHint(): Maybe<RemoteFeatureHint> =
        Maybe.fromCallable(Callable<Response> {
            // The call runs synchronously on whatever thread subscribes, and the no-cache header
            // asks caches to revalidate instead of serving a stored copy.
            with(Request.Builder()) {
                url(url)
                addHeader("Cache-Control", "no-cache")
                FirebasePerfOkHttpClient.execute(httpClient.newCall(build()))
            }
        }).filter(IsSuccessfulResponse())
            .map(ExtractBody())
            .flatMap(ParseRemoteFeatureHint())
            .onErrorComplete()

    /**
     * A non-2xx response ends the chain empty. Network errors, a null body and parse failures are
     * all turned into completion by onErrorComplete in retrieveRemoteFeatureHint.
     */
    private fun IsSuccessfulResponse() = object : Predicate<Response> {
        override fun test(response: Response): Boolean = response.isSuccessful
    }

    private fun ExtractBody() = object : Function<Response, ResponseBody> {
        override fun apply(response: Response): ResponseBody = response.body()!!
    }

    private fun ParseRemoteFeatureHint() = object : Function<ResponseBody, MaybeSource<out RemoteFeatureHint>> {
        override fun apply(body: ResponseBody): MaybeSource<out RemoteFeatureHint> = DisposableUtils.maybeOf<RemoteFeatureHint>(
            JsonParserImpl.default.fromJson(body.string(),
                RemoteFeatureHint::class.java)
        )
    }

    companion object
}
