/*
 * Stand-in for PersistentCookieJar's interface (com.github.franmontiel:PersistentCookieJar), which
 * is not served here: an OkHttp cookie jar that can be emptied.
 */
package com.franmontiel.persistentcookiejar;

import okhttp3.CookieJar;

public interface ClearableCookieJar extends CookieJar {

    /** Drops the cookies held only for this session and reloads the stored ones. */
    void clearSession();

    /** Drops every cookie, stored ones included. */
    void clear();
}
