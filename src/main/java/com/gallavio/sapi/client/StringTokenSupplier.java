/*
 * BaseUrlProvider that always returns the string it was built with, passed through
 * RetrofitServiceFactory.checkToken, which hands it back unchanged.
 */
package com.gallavio.sapi.client;

import com.gallavio.sapi.network.interceptor.AuthenticatorInterceptorInterfaces;

/**
 * Supplier of a fixed token string
 */
public final class StringTokenSupplier implements AuthenticatorInterceptorInterfaces.BaseUrlProvider {
    private final String token;

    public StringTokenSupplier(final String token) {
        this.token = token;
    }

    /**
     * Returns the token
     */
    @Override
    public final String getBaseUrl() {
        return RetrofitServiceFactory.checkToken(token);
    }
}
