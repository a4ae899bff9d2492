/*
 * Stand-in for PersistentCookieJar's in-memory cookie store
 * (com.github.franmontiel:PersistentCookieJar), which is not served here. A cookie replaces the
 * held cookie that has the same name, domain, path, secure and host-only flags, as a browser
 * does.
 */
package com.franmontiel.persistentcookiejar.cache;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Cookie;

public class SetCookieCache implements CookieCache {

    private final Map<String, Cookie> cookies = new LinkedHashMap<>();

    public SetCookieCache() {
    }

    @Override
    public void addAll(Collection<Cookie> newCookies) {
        for (Cookie cookie : newCookies) {
            String key = identity(cookie);
            // Removed first so that a replaced cookie moves to the end, as the newest.
            cookies.remove(key);
            cookies.put(key, cookie);
        }
    }

    @Override
    public void clear() {
        cookies.clear();
    }

    @Override
    public Iterator<Cookie> iterator() {
        return cookies.values().iterator();
    }

    private static String identity(Cookie cookie) {
        return cookie.name() + '\u0000' + cookie.domain() + '\u0000' + cookie.path() + '\u0000'
                + cookie.secure() + '\u0000' + cookie.hostOnly();
    }
}
