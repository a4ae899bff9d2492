/*
 * API client that adds one caller-supplied interceptor to the base builder and serves the result
 * as a ClientProvider.
 */
package com.gallavio.sapi.client;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

public class ExtraInterceptorClient extends AbstractApiClient implements ClientProvider {
    private final Interceptor extraInterceptor;

    public ExtraInterceptorClient(
            Interceptor extraInterceptor,
            String baseUrl,
            SessionStore sessionStore,
            DeviceInfo credentialsProvider,
            CacheInfo cacheConfig,
            Interceptor applicationInterceptor,
            Interceptor networkInterceptor
    ) {
        super(baseUrl, credentialsProvider, sessionStore, cacheConfig, applicationInterceptor, networkInterceptor);
        this.extraInterceptor = extraInterceptor;
    }

    /**
     * buildClient calls this before adding its own interceptors, so the extra one comes first in
     * the chain. It also stays in every client later derived through newBuilder.
     */
    @Override
    protected OkHttpClient.Builder createClientBuilder() {
        OkHttpClient.Builder clientBuilder = super.createClientBuilder();
        clientBuilder.addInterceptor(extraInterceptor);
        return clientBuilder;
    }
}
