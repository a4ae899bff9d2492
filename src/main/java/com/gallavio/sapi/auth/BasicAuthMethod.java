/*
 * Basic authentication strategy that keeps one mutable UserCredentials reference and reports
 * TYPE_BASIC. Its token accessors throw UnsupportedOperationException, so callers must check
 * isOAuth2 before asking for a token.
 */
package com.gallavio.sapi.auth;

public class BasicAuthMethod extends AuthMethod {
    
    
    private UserCredentials credentials;
  
    public BasicAuthMethod(UserCredentials credentials) {
        this.credentials = credentials;
    }

    @Override
    public UserCredentials getCredentials() {
        return this.credentials;
    }

    @Override
    public OAuthToken getToken() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    @Override
    public void clearCredentials() {
        // Blanks the credentials object in place instead of dropping it, so every other holder of
        // the same instance also sees empty values.
        credentials.setUsername("");
        credentials.setPassword("");
    }

    @Override
    public void setCredentials(UserCredentials credentials) {
        this.credentials = credentials;
    }

    @Override
    public void setToken(OAuthToken token) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    @Override
    public int getType() {
        return TYPE_BASIC;
    }
}
