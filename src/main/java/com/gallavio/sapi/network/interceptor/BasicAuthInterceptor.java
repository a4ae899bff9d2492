/*
 * Basic-auth variant of the authenticator interceptor. It adds an Authorization header built from
 * the current credentials to login requests only, and strips that header when the base class
 * rebuilds a request for a retry.
 */
package com.gallavio.sapi.network.interceptor;

import com.gallavio.sapi.auth.AuthMethod;
import com.gallavio.sapi.auth.UserCredentials;

import okhttp3.Credentials;
import okhttp3.Request;

public class BasicAuthInterceptor extends AbstractAuthenticatorInterceptor {

    public BasicAuthInterceptor(final AuthMethod authMethod,
                                final AuthenticatorInterceptorInterfaces dataHolder) {
        super(authMethod,dataHolder);
    }
    @Override
    public Request addAuthHeader(final Request originalRequest) {
        if (authMethod == null) return originalRequest;
        // Only login requests get the header, and only when none is present already; other calls
        // rely on the validation key the base class appends.
        if (authMethod.isBasic() && isLoginRequest(originalRequest) && !hasHeader(originalRequest, "Authorization")) {
            final UserCredentials credentials = authMethod.getCredentials();
            final String username = credentials.getUsername();
            final String password = credentials.getPassword();
            // Blank credentials, such as those left by clearCredentials after a logout, send the
            // login without a header. Otherwise Credentials.basic produces "Basic " followed by
            // the Base64 of "username:password".
            if (!SapiUtils.isBlank(username) && !SapiUtils.isBlank(password)) {
                final String authHeader = Credentials.basic(username, password);
                final Request request = originalRequest.newBuilder()
                        .header("Authorization", authHeader)
                        .build();
                logger.debug("BasicAuthenticatorInterceptor", "BasicAuthenticatorInterceptor: added auth header");
                return request;
            }
        }
        return originalRequest;
    }

    @Override
    protected Request removeAuthHeader(Request originalRequest) {
        return originalRequest.newBuilder().removeHeader("Authorization").build();
    }
}
