/*
 * Defines the contract for an authentication strategy that holds user credentials or an OAuth
 * token and reports its kind as an int code. The display name and the Basic/OAuth2 checks below
 * are all derived from getType alone.
 */
package com.gallavio.sapi.auth;

public abstract class AuthMethod {
    
    // PUBLIC CONSTANTS TO SPECIFY THE TYPE OF THE AUTHENTICATION STRATEGY ****
    public static final int TYPE_BASIC = 0;
    public static final int TYPE_OAUTH2 = 1;


    public abstract UserCredentials getCredentials();
    public abstract void setCredentials(final UserCredentials credentials);
    public abstract void setToken(final OAuthToken token);
    public abstract int getType();
    public abstract OAuthToken getToken();
    public abstract void clearCredentials();

    public String getTypeName() {
        switch (this.getType()) {
            case AuthMethod.TYPE_BASIC: return "Basic";
            case AuthMethod.TYPE_OAUTH2: return "oAuth2";
            // Any code other than TYPE_BASIC or TYPE_OAUTH2 falls back to this label.
            default: return "Unknown";
        }
    }

    public boolean isBasic() {
        return (getType() == AuthMethod.TYPE_BASIC);
    }

    public boolean isOAuth2() {
        return (getType() == AuthMethod.TYPE_OAUTH2);
    }
}
