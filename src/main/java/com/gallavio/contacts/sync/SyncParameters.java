package com.gallavio.contacts.sync;

import com.gallavio.sapi.auth.AuthMethod;

/**
 * What a SyncML session needs to reach the server: its address, the user and the way to
 * authenticate, the nonce of the last session and the user agent to send.
 */
public class SyncParameters {

    /** The address of the sync server */
    public String syncUrl;
    public String userName;
    public AuthMethod authMethod;
    /** The nonce the server gave at the end of the last session, for the next one */
    public String clientNonce;
    /** 0 for basic authentication, 2 for OAuth2 */
    public int authType;
    public String userAgent;

    public SyncParameters() {
    }

    protected SyncParameters(SyncParameters other) {
        this.syncUrl = other.syncUrl;
        this.userName = other.userName;
        this.authMethod = other.authMethod;
        this.clientNonce = other.clientNonce;
        this.authType = other.authType;
        this.userAgent = other.userAgent;
    }
}
