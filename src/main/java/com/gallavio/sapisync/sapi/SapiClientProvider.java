/*
 * Builds and caches one shared ApiClient with no auth interceptor or cookie store, only the
 * customer identifier, device and cache settings and network interceptors. Like SapiClientFactory,
 * it creates the client on the first getSapiClient call under a lock on
 * ExtraInterceptorClient.class.
 */
package com.gallavio.sapisync.sapi;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.CertificateTransparencyProvider;
import com.gallavio.client.customization.Customization;
import com.gallavio.sapi.client.ApiClient;
import com.gallavio.sapi.client.DefaultApiClient;
import com.gallavio.sapi.client.ExtraInterceptorClient;

public class SapiClientProvider extends SapiBaseFactory {

    private static ApiClient sapiClient;

    private static ApiClient createSapiClient(Configuration configuration, Customization customization) {
        DefaultApiClient client = new DefaultApiClient(
            configuration.getCustomerIdentifier(),
            SapiBaseFactory.createRateLimiter(configuration),
            SapiBaseFactory.createCacheStorage(configuration),
            new NetworkStatusInterceptor(configuration),
            CertificateTransparencyProvider.createInterceptor(customization)
        );
        client.addInterceptor(new NetworkInterceptor());
        return client;
    }

    public static ApiClient getSapiClient(Configuration configuration, Customization customization) {
        // Arguments only matter on the first call; after that the cached client is returned
        // unchanged.
        if (sapiClient == null) {
            synchronized (ExtraInterceptorClient.class) {
                if (sapiClient == null) {
                    sapiClient = createSapiClient(configuration, customization);
                }
            }
        }
        return sapiClient;
    }
}
