package com.gallavio.client.configuration;

import com.gallavio.http.HttpConnection;
import com.gallavio.http.HttpConnectionProvider;
import com.gallavio.platform.PlatformLocator;

/**
 * Supplies HTTP connections to the HTTP layer by delegating each request kind to the platform
 * locator.
 */
public class HttpClientProvider implements HttpConnectionProvider {

    /**
     * It returns an HttpGetConnection instance.
     */
    @Override
    public HttpConnection newGetConnection() {
        return PlatformLocator.getHttpFactory();
    }

    /**
     * It returns an HttpPostConnection instance.
     */
    @Override
    public HttpConnection newPostConnection() {
        return PlatformLocator.getHttpClient();
    }

    /**
     * It returns an HttpDeleteConnection instance.
     */
    @Override
    public HttpConnection newDeleteConnection() {
        return PlatformLocator.createAuthHttpConnection();
    }
}
