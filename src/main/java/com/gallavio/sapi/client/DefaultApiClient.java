/*
 * API client whose session store is an InMemorySessionStore, so requests carry no cookies. It
 * serves as a ClientSource through the inherited getClient.
 */
package com.gallavio.sapi.client;

import okhttp3.Interceptor;

public class DefaultApiClient extends AbstractApiClient implements ClientSource {
    public DefaultApiClient(
            String baseUrl,
            DeviceInfo credentialsProvider,
            CacheInfo cacheConfig,
            Interceptor applicationInterceptor,
            Interceptor networkInterceptor
    ) {
        super(baseUrl, credentialsProvider, new InMemorySessionStore(), cacheConfig, applicationInterceptor, networkInterceptor);
    }
}
