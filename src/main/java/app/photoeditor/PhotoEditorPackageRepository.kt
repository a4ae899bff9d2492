/*
 * Refreshes custom photo editor packages from a configured URL and saves each result that arrives
 * into the store. updateFromRemote is the public entry point. When the URL is empty it returns a
 * ready-made empty package list. Otherwise it runs a deferred HTTP fetch that parses JSON.
 * Whatever value comes out is logged and stored, while unusable responses end as an empty Maybe.
 */
package app.photoeditor

import app.store.StoreHandle
import com.gallavio.json.JsonParserImpl
import com.gallavio.photoeditorpackage.model.CustomPhotoEditorPackages
import com.gallavio.util.AppLogger
import com.gallavio.util.DisposableUtils
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import io.reactivex.Maybe
import okhttp3.OkHttpClient
import okhttp3.Request

class PhotoEditorPackageRepository(
    private val store: StoreHandle,
    private val httpClient: OkHttpClient,
    private val url: String,
) {

    companion object {
        private const val TAG = "PhotoEditorPackageRepository"
        private const val STORE_KEY = "PhotoEditorPackageRepository_STORE_KEY1"
    }

    fun updateFromRemote(): Maybe<CustomPhotoEditorPackages> =
        updateCustomPackages()
            .doOnSuccess { packages ->
                AppLogger.info(TAG) { "Custom photo editor packages retrieved" }
                // This runs only when a value arrives, so an empty result never calls put on the
                // store.
                storePackages(packages)
            }
            .doOnError { AppLogger.error(TAG) { "Error retrieving custom photo editor packages" } }

    private fun fetchRemotePackages(): Maybe<CustomPhotoEditorPackages> =
        Maybe.fromCallable {
            // fromCallable defers the request, so no network call happens until something
            // subscribes.
            with(Request.Builder()) {
                this.url(url)
                // no-cache asks for a fresh copy instead of a cached response.
                header("Cache-Control", "no-cache")
                FirebasePerfOkHttpClient.execute(httpClient.newCall(build()))
            }
        }
            .filter { it.isSuccessful }
            .map { it.body() }
            .flatMap {
                // Non-successful responses were already filtered to empty. A parsed object with
                // null packages is dropped next. onErrorComplete turns any thrown exception, such
                // as a network or parse failure, into an empty completion rather than an error.
                DisposableUtils.maybeOf<CustomPhotoEditorPackages>(
                    JsonParserImpl.default.fromJson(it.string(), CustomPhotoEditorPackages::class.java)
                )
            }
            .filter { it.packages != null }
            .onErrorComplete()

    private fun updateCustomPackages(): Maybe<CustomPhotoEditorPackages> =
        if (url.isEmpty()) {
            AppLogger.info(TAG) { "Custom photo editor packages url is empty" }
            // This value carries an empty list, and updateFromRemote still logs and stores it.
            Maybe.just(CustomPhotoEditorPackages(emptyList()))
        } else {
            fetchRemotePackages()
        }

    private fun storePackages(packages: CustomPhotoEditorPackages) {
        store.put(STORE_KEY, packages)
    }
}
