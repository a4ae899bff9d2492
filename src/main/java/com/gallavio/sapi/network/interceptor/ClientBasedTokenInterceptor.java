/*
 * Pass-through interceptor: it forwards the chain's current request unchanged and returns whatever
 * response comes back.
 */
package com.gallavio.sapi.network.interceptor;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public class ClientBasedTokenInterceptor implements Interceptor {

    @Override
    public Response intercept(final Chain chain) throws IOException {
        return chain.proceed(chain.request());
    }

    private class SessionExpiredException extends RuntimeException {

    }

}
