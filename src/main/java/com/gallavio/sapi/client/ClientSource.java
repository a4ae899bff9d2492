package com.gallavio.sapi.client;

import okhttp3.OkHttpClient;

/**
 * Implementations may cache the client, so repeated calls can return the same instance.
 */
public interface ClientSource {
    /**
     * Provides a cached client, if it is not null, or a new client if it is not initialized.
     */
    OkHttpClient getClient();
}
