/*
 * Attaches the OAuth2 token held by the auth method to outgoing requests and takes refreshed
 * tokens back from responses. On the way out, addAuthHeader turns the current token into JSON,
 * Base64-encodes it and sends it as "oauth <base64>" in the Authorization header. On the way back,
 * processResponseBody runs the superclass handling first, then readBody reads the same "oauth "
 * format from the response's Authorization header, merges the decoded JSON into the stored token
 * and writes it back with setToken. Both directions do nothing when the auth method is null or not
 * OAuth2.
 */
package com.gallavio.sapi.network.interceptor;

import com.gallavio.sapi.auth.AuthMethod;
import com.gallavio.sapi.auth.OAuthToken;

import shared.core.util.Base64;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;

public class OAuth2AuthenticatorInterceptor extends AbstractAuthenticatorInterceptor {

    public OAuth2AuthenticatorInterceptor(AuthMethod authMethod, AuthenticatorInterceptorInterfaces authenticatorInterceptorInterfaces) {
        super(authMethod, authenticatorInterceptorInterfaces);
    }

    @Override
    public Request addAuthHeader(Request request) {
        // The header check runs before the auth-method check, but its result is only used for
        // OAuth2 requests.
        boolean hasAuthorization = hasHeader(request, "Authorization");
        if (authMethod != null && authMethod.isOAuth2()){
            if(!hasAuthorization){
                // don't add the token if the authorization header is provided externally
                try {
                    OAuthToken token = authMethod.getToken();
                    String jsonItem = token.toJson();
                    // The JSON is encoded with the platform default charset before Base64, and
                    // readBody decodes it the same way.
                    String encoded = new String(Base64.encode(jsonItem.getBytes()));

                    Request.Builder requestBuilder = request.newBuilder();
                    requestBuilder.header("Authorization", "oauth " + encoded);
                    request = requestBuilder.build();

                    NetworkLog.info("OAuth2AuthenticatorInterceptor", "Changed request: added auth header");
                } catch (RuntimeException e) {
                    NetworkLog.error("OAuth2AuthenticatorInterceptor", "Error reading the oAuth token from local storage", e);
                }
            }
        }

        return request;
    }

    @Override
    protected Request removeAuthHeader(Request request) {
        // OkHttp's removeHeader drops every Authorization header on the request, not just the
        // first one.
        Request.Builder requestBuilder =  request.newBuilder();
        requestBuilder.removeHeader("Authorization");
        return requestBuilder.build();

    }

    @Override
    protected void processResponseBody(byte[] body, Response response) {
        // The superclass handles the body before the token is updated from the response headers.
        super.processResponseBody(body, response);
        readBody(response);
    }

    private void readBody(Response response) {
        if (authMethod != null && authMethod.isOAuth2()) {
            String authorizationToken = response.header("Authorization");
            if (authorizationToken == null) {
                NetworkLog.debug("OAuth2AuthenticatorInterceptor", "Header authorization token is null");
                return;
            }
            String searchedString = "oauth ";
            // The match is case-sensitive and may occur anywhere in the value: for "oauth abc" the
            // index is 0, it moves to 6, and the substring is "abc".
            int index = authorizationToken.indexOf(searchedString);
            if (index < 0) {
                NetworkLog.debug("OAuth2AuthenticatorInterceptor", "Header authorization token does not have a value");
                return;
            } else {
                index += searchedString.length();
            }



            String tokenJson64 = authorizationToken.substring(index);
            try {
                String tokenJsonString = new String(Base64.decode(tokenJson64));
                NetworkLog.debug("OAuth2AuthenticatorInterceptor", "Going to update the token in cofnig");
                // updateFromJson changes the existing token object in place, and setToken below
                // then stores that same object again.
                OAuthToken authToken = authMethod.getToken();
                authToken.updateFromJson(tokenJsonString);

                // Null or empty tokens are only traced; the token is still saved.
                if (authToken.getAccessToken() == null) {
                    NetworkLog.trace("OAuth2AuthenticatorInterceptor", "null access token");
                } else {
                    if (authToken.getAccessToken().isEmpty()) {
                        NetworkLog.trace("OAuth2AuthenticatorInterceptor", "AccessToken was replaced by an empty string. This must be a mistake");
                    }
                }

                if (authToken.getRefreshToken() == null) {
                    NetworkLog.trace("OAuth2AuthenticatorInterceptor", "null refresh token");
                } else {
                    if (authToken.getRefreshToken().isEmpty()) {
                        NetworkLog.trace("OAuth2AuthenticatorInterceptor", "RefreshToken was replaced by an empty string. This must be a mistake");
                    }
                }
                authMethod.setToken(authToken);

            } catch (Exception e) {
                NetworkLog.error("OAuth2AuthenticatorInterceptor", "Failed to refresh oauth2 tokens", e);
            }
        }
    }
}
