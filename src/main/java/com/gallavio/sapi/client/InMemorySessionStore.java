/*
 * Supplies OkHttp's jar that keeps no cookies, so clear has nothing to remove.
 */
package com.gallavio.sapi.client;

import okhttp3.CookieJar;

public class InMemorySessionStore implements SessionStore {
    @Override
    public CookieJar getSession() {
        return CookieJar.NO_COOKIES;
    }

    @Override
    public void clear() {

    }
}
