/*
 * Checks for roaming before each request goes on. While roaming it logs, asks the network status
 * observer to refresh, and under roaming policy 2 aborts by throwing instead of sending. In any
 * other case the request is forwarded unchanged. The secondary constructor takes the platform
 * network status and the shared observer instance.
 */
package com.gallavio.sapisync.sapi

import com.gallavio.client.configuration.Configuration
import com.gallavio.functional.ValueSupplier
import com.gallavio.http.HttpConnectionForbiddenWhileRoamingException
import com.gallavio.network.NetworkStatusObserver
import com.gallavio.platform.PlatformFeatures
import com.gallavio.platform.PlatformLocator
import com.gallavio.util.AppLogger
import okhttp3.Interceptor
import okhttp3.Response

class NetworkStatusInterceptor(
    private val configuration: Configuration,
    private val networkStatus: PlatformFeatures,
    private val networkStatusObserver: NetworkStatusObserver
) : Interceptor {

    constructor(configuration: Configuration) : this(configuration, PlatformLocator.createNetworkStatus(), NetworkStatusObserver.getInstance())

    override fun intercept(chain: Interceptor.Chain): Response {
        if (networkStatus.isRoaming()) {
            AppLogger.debug(TAG, ValueSupplier { "Connection is under roaming" })
            networkStatusObserver.refresh()

            // policy value 2 forbids connections while roaming
            if (configuration.roamingSaver == 2) {
                // chain.proceed is never reached, so no Response exists for this request.
                throw HttpConnectionForbiddenWhileRoamingException()
            }
        }

        return chain.proceed(chain.request())
    }

    companion object {
        private const val TAG = "NetworkInterceptor"
    }
}
