/*
 * Source of the cookie jar handed to the HTTP client builder, plus a way to clear it.
 */
package com.gallavio.sapi.client;

import okhttp3.CookieJar;

public interface SessionStore {
    CookieJar getSession();

    void clear();
}
