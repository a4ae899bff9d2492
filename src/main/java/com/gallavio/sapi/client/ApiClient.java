package com.gallavio.sapi.client;

import okhttp3.OkHttpClient;

public interface ApiClient {
    OkHttpClient getClient();
    SessionStore getSessionStore();

    /**
     * Returns true if a session is active.
     * WARNING: Since sessions have a one-week validity, this method will flip
     * this flag to false when such validity has been exceeded.
     */
    boolean isSessionActive();
    boolean setSessionActive(boolean sessionActive);
}
