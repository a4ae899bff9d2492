/*
 * Stand-in for PersistentCookieJar's in-memory cookie store interface
 * (com.github.franmontiel:PersistentCookieJar), which is not served here. Its iterator supports
 * remove.
 */
package com.franmontiel.persistentcookiejar.cache;

import java.util.Collection;

import okhttp3.Cookie;

public interface CookieCache extends Iterable<Cookie> {

    /** Adds the cookies, each replacing a held cookie with the same identity. */
    void addAll(Collection<Cookie> cookies);

    void clear();
}
