/*
 * Serves system information from an in-memory field backed by the store, refreshing it from the
 * remote service when a refresh is forced or the stored timestamp is older than the validity
 * window. get first decides staleness, then either fetches remotely and falls back to the cache
 * when the fetch fails or yields nothing, or reads the cache directly. saveInCache writes the
 * field, the stored value and the timestamp together. Both public reads end in a
 * default-constructed SystemInformation instead of an error or an empty result.
 */
package app.sysinfo

import androidx.core.util.Supplier
import app.store.Store
import com.gallavio.systeminformation.model.SystemInformation
import com.gallavio.systeminformation.sapi.SystemInformationService
import com.gallavio.util.AppLogger
import io.reactivex.Maybe
import io.reactivex.Single
import java.util.concurrent.TimeUnit

/**
 * Provides access to the system information, keeping it in the local store and
 * in memory. The remote copy is fetched again when the stored one is older than
 * the cache validity.
 */
class CachedSystemInformationRepository constructor(
    private val store: Store,
    private val systemInformationClient: SystemInformationService,
    private val cacheValidityMillis: Long,
    private val currentTimeProvider: Supplier<Long>
) : SystemInformationRepository {

    /**
     * Uses a 24-hour validity window and the system clock.
     */
    constructor(store: Store, systemInformationClient: SystemInformationService) : this(
        store,
        systemInformationClient,
        DEFAULT_CACHE_TTL_MILLIS,
        { System.currentTimeMillis() }
    )

    companion object {
        private val DEFAULT_CACHE_TTL_MILLIS = TimeUnit.HOURS.toMillis(24L)
    }

    private var cachedSystemInformation: SystemInformation? = null

    /**
     * A missing timestamp counts as stale; e.g. last update 1000 with validity 500 becomes stale
     * once the clock passes 1500.
     */
    private fun isCacheStale(): Single<Boolean> {
        return readLastUpdate()
            .flatMap { lastUpdate -> Maybe.just((lastUpdate + cacheValidityMillis) < currentTimeProvider.get()) }
            .toSingle(true)
    }

    private fun readLastUpdate(): Maybe<Long> = store.getMaybe("system_information_last_update", Long::class.java)

    /**
     * Reads the store only while the in-memory field is null, then keeps the loaded value so later
     * reads skip the store.
     */
    private fun readFromCache(): Maybe<SystemInformation> {
        // The local copy keeps the null check and the returned value on the same reference.
        val inMemoryCachedData = cachedSystemInformation
        return if (inMemoryCachedData == null) {
            store.getMaybe("system_information", SystemInformation::class.java).doOnSuccess {
                cachedSystemInformation = it
            }
        } else {
            Maybe.just(inMemoryCachedData)
        }
    }

    /**
     * onErrorComplete turns a failed request into an empty result, which get replaces with the
     * cache; a successful result is saved before it is emitted.
     */
    private fun fetchFromRemote(): Maybe<SystemInformation> {
        // the request is made inside flatMap, so it starts only when somebody
        // subscribes to the returned observable
        return Maybe.just(1).flatMap {
            systemInformationClient.getSystemInformation().toMaybe()
        }.onErrorComplete().map { systemInformationFromRemote ->
            saveInCache(systemInformationFromRemote)
            systemInformationFromRemote
        }
    }

    private fun saveInCache(systemInformation: SystemInformation) {
        AppLogger.debug("SystemInformationRepository") { "Refreshing cached system information" }
        cachedSystemInformation = systemInformation
        store.put("system_information", systemInformation)
        // This timestamp is the one isCacheStale compares against, so every save restarts the
        // validity window.
        store.put("system_information_last_update", currentTimeProvider.get())
    }

    override fun getCached(): Single<SystemInformation> {
        // A failed store read and an empty cache both yield a default SystemInformation.
        return readFromCache().onErrorReturn { SystemInformation() }.toSingle(SystemInformation())
    }

    override fun get(forceRefresh: Boolean): Single<SystemInformation> {
        return Single.just(forceRefresh).flatMap {
            // A forced refresh skips the staleness check.
            if (forceRefresh) {
                Single.just(true)
            } else {
                isCacheStale()
            }
        }.flatMapMaybe {
            if (it) {
                AppLogger.info("SystemInformationRepository") { "Refreshing system information from remote" }
                // An empty remote result, including a failed fetch, falls back to the cached copy.
                fetchFromRemote().switchIfEmpty(readFromCache())
            } else {
                readFromCache()
            }
        }.onErrorReturn { SystemInformation() }.toSingle(SystemInformation())
    }

    /**
     * Callers can push data into the field and the store directly, which also restarts the
     * validity window.
     */
    override fun saveSystemInformation(systemInformation: SystemInformation) {
        saveInCache(systemInformation)
    }
}
