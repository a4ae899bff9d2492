package com.gallavio.sapi.client;

import okhttp3.OkHttpClient;

/**
 * Provides access to an okhttp3 client
 */
public interface ClientProvider {

    /**
     * Must return a client with the right authenticators and interceptors
     * configured appropriately so that the client is ready to call the APIs
     */
    OkHttpClient getClient();
}
