/*
 * Static factory that pairs an AuthMethod and callback bundle with an interceptor subclass, and
 * holds the log tag shared by the interceptors.
 */
package com.gallavio.sapi.network.interceptor;

import com.gallavio.sapi.auth.AuthMethod;

public class AuthenticatorInterceptorFactory {

    public static final String TAG = "AuthenticatorInterceptor";

    public static BasicAuthInterceptor createBasicInterceptor(final AuthMethod authMethod,
                                                              final AuthenticatorInterceptorInterfaces dataHolder) {
        return new BasicAuthInterceptor(authMethod, dataHolder);
    }

    /**
     * Neither factory method checks the AuthMethod's type; choosing the one that matches it is
     * left to the caller.
     */
    public static OAuth2AuthenticatorInterceptor createOAuthInterceptor(final AuthMethod authMethod,
                                                                        final AuthenticatorInterceptorInterfaces dataHolder) {
        return new OAuth2AuthenticatorInterceptor(authMethod, dataHolder);
    }
}
